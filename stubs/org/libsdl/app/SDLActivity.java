/*
 * Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), which no registry serves.
 * It holds only what NlActivity uses: it loads getLibraries() in order and hands getArguments()
 * to the native main entry on a thread of its own. Written from NlActivity's calls.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {

    /** The native libraries, loaded in this order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    /** The arguments handed to the native main entry. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String library : getLibraries()) System.loadLibrary(library);
        String[] arguments = getArguments();
        new Thread(() -> nativeMain(arguments), "SDLThread").start();
    }

    /** The native main entry, in the main library. */
    static native void nativeMain(String[] arguments);
}
