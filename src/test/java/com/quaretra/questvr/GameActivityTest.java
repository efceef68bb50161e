package com.quaretra.questvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(part));
    }

    @Test
    public void gameStartExtractsDataOnceSeedsSettingsAndHandsSdlTheRom() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        File data = new File(app.getFilesDir(), "assets");
        File extracted = new File(data, "vr_settings.ini");
        assertTrue(new File(data, ".installed").isFile());
        assertTrue(extracted.isFile());
        assertTrue(new File(app.getExternalFilesDir(null), "vr_settings.ini").isFile());
        assertTrue(logged("SDL", "main arguments: [--rom, "
                + RomInstaller.installedRom(app).getAbsolutePath() + "]"));
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The same APK build does not extract again.
        Files.write(extracted.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("edited", Files.readString(extracted.toPath()));
    }

    @Test
    public void recordingAndVideoChangesReachTheNativeCallsUntilDestroyed() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // No native library here: a call that reached it fails to link and is logged.
        assertTrue(logged("NoMercyVR", "screen recording state not delivered: java.lang.UnsatisfiedLinkError"));
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ShadowContentResolver resolver = shadowOf(game.get().getContentResolver());
        assertEquals(1, resolver.getContentObservers(videos).size());

        game.get().getContentResolver().notifyChange(Uri.withAppendedPath(videos, "7"), null);
        Screens.await(() -> logged("NoMercyVR", "video list change not delivered: java.lang.UnsatisfiedLinkError"));
        game.destroy();
        assertTrue(resolver.getContentObservers(videos).isEmpty());
        assertFalse(logged("NoMercyVR", "unavailable"));
    }
}
