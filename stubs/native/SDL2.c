/* Stand-in for SDL2's native library: it only says that it was loaded. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    fprintf(stderr, "SDL2 stand-in: loaded\n");
    return JNI_VERSION_1_6;
}
