/*
 * Stand-in for SDL's Java activity and the native game behind it (the engine, which is not
 * rebuilt here and which no registry serves). It keeps only what GameActivity uses: onCreate
 * loads the libraries that getLibraries() names, as SDL does, and logs those that are absent,
 * then logs the arguments that it would hand the game's main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (Throwable t) {
                Log.w(TAG, "library " + library + " is absent: " + t);
            }
        }
        Log.i(TAG, "main arguments: " + Arrays.toString(getArguments()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
