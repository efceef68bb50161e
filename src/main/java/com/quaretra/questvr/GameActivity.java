/*
 * Extracts the packaged assets, starts the SDL game and relays two system signals to native code.
 * onCreate runs the extraction before the superclass setup, then registers a screen-recording
 * callback (API 35 and up) and a MediaStore video observer. Both forward to static native methods
 * through wrappers that log any Throwable instead of propagating it. onDestroy undoes each
 * registration that succeeded and clears its field, so unregistration only happens for what was
 * actually set up.
 */
package com.quaretra.questvr;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.util.Collection;
import java.util.function.Consumer;

import org.libsdl.app.SDLActivity;

/**
 * The app entry point: installs the packaged assets, then starts the SDL-based game.
 */
public class GameActivity extends SDLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs synchronously on the main thread before super.onCreate, so extraction completes
        // before any of the SDL superclass setup runs.
        AssetInstaller.installIfNeeded(this);
        super.onCreate(savedInstanceState);
        // Keep the display on while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        watchScreenRecording();
        watchVideoList();
    }

    @Override
    protected void onDestroy() {
        if (videoObserver != null) {
            // The observer is unregistered before its thread is quit, so no further onChange is
            // dispatched to the looper being shut down.
            try { getContentResolver().unregisterContentObserver(videoObserver); }
            catch (Throwable ignored) {}
            videoObserver = null;
        }
        if (videoThread != null) { videoThread.quit(); videoThread = null; }
        if (recordingCallback != null) {
            try { getWindowManager().removeScreenRecordingCallback(recordingCallback); }
            catch (Throwable ignored) {}
            recordingCallback = null;
        }
        super.onDestroy();
    }

    // Video MediaStore change observer: forwards changes to the native side.
    private ContentObserver videoObserver;
    private HandlerThread videoThread;

    /**
     * Catching Throwable also covers an UnsatisfiedLinkError from an unbound native method, which
     * is logged instead of killing the watcher thread.
     */
    private static void reportVideosChanged(int flags) {
        try {
            nativeVideosChanged(flags);
        } catch (Throwable t) {
            Log.w("NoMercyVR", "video list change not delivered: " + t);
        }
    }

    private void watchVideoList() {
        try {
            // A dedicated looper thread keeps MediaStore change callbacks off the main thread.
            videoThread = new HandlerThread("RecordingWatcher");
            videoThread.start();
            videoObserver = new ContentObserver(new Handler(videoThread.getLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    // The older overloads carry no flags, so they report 0.
                    reportVideosChanged(0);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    reportVideosChanged(0);
                }

                @Override
                public void onChange(boolean selfChange, Collection<Uri> uris, int flags) {
                    // Only this overload passes the platform's change flags through unchanged.
                    reportVideosChanged(flags);
                }
            };
            // notifyForDescendants is true, so changes to individual video item URIs under the
            // collection also fire.
            getContentResolver().registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
        } catch (Throwable t) {
            // On any failure both fields are reset and the thread is stopped, leaving onDestroy
            // nothing to clean up.
            videoObserver = null;
            if (videoThread != null) { videoThread.quit(); videoThread = null; }
            Log.w("NoMercyVR", "video list watcher unavailable: " + t);
        }
    }

    // Screen-recording state listener. Registration is best-effort: a failure is logged
    // and never blocks launch.
    private Consumer<Integer> recordingCallback;

    private static void reportRecording(int state) {
        try {
            // Only the VISIBLE state maps to true; every other state value reports false.
            nativeSetScreenRecording(state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
        } catch (Throwable t) {
            Log.w("NoMercyVR", "screen recording state not delivered: " + t);
        }
    }

    private void watchScreenRecording() {
        // Android 15 (API 35) added the screen-recording callback, so the call stays
        // behind an API guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // The same reference is kept in the field so onDestroy removes exactly the
                // callback that was added.
                recordingCallback = GameActivity::reportRecording;
                int initial = getWindowManager().addScreenRecordingCallback(
                        getMainExecutor(), recordingCallback);
                // The add call returns the current state, which is forwarded at once so native
                // code does not wait for the first change.
                reportRecording(initial);
            } catch (Throwable t) {
                recordingCallback = null;
                Log.w("NoMercyVR", "screen recording detection unavailable: " + t);
            }
        }
    }

    @Override
    protected String[] getLibraries() {
        // Native libraries to load: SDL2 and the game's libmain.so.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        // Hand the engine the absolute path of the installed ROM.
        return new String[] { "--rom", RomInstaller.installedRom(this).getAbsolutePath() };
    }

    private static native void nativeSetScreenRecording(boolean active);
    private static native void nativeVideosChanged(int flags);
}
