/*
 * Stand-in for Newland's native library (main), the engine that is not here: its main entry and
 * the natives that the Java code declares each print what they got to stderr and do nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        fprintf(stderr, " null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, " \"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeMain(
        JNIEnv *env, jclass cls, jobjectArray arguments) {
    jsize n = (*env)->GetArrayLength(env, arguments);
    fprintf(stderr, "main stand-in: main with %d arguments:", (int) n);
    for (jsize i = 0; i < n; i++)
        print_string(env, (jstring) (*env)->GetObjectArrayElement(env, arguments, i));
    fprintf(stderr, "\n");
}

JNIEXPORT void JNICALL Java_io_github_galrirel_newland_BottomDisplay_bottomSurface(
        JNIEnv *env, jclass cls, jobject surface, jint width, jint height) {
    fprintf(stderr, "main stand-in: bottomSurface %s %dx%d\n",
            surface != NULL ? "surface" : "null", (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_io_github_galrirel_newland_BottomDisplay_bottomTouch(
        JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y) {
    fprintf(stderr, "main stand-in: bottomTouch %d at %g,%g\n", (int) action, x, y);
}

JNIEXPORT void JNICALL Java_io_github_galrirel_newland_NlActivity_gpuDriverInstalled(
        JNIEnv *env, jclass cls, jstring folder, jstring error) {
    fprintf(stderr, "main stand-in: gpuDriverInstalled");
    print_string(env, folder);
    print_string(env, error);
    fprintf(stderr, "\n");
}
