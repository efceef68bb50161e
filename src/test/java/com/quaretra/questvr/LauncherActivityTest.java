package com.quaretra.questvr;

import static com.quaretra.questvr.Screens.button;
import static com.quaretra.questvr.Screens.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** The start of a cartridge image in the byte-swapped (.v64) order. */
    static final byte[] V64 = {0x37, (byte) 0x80, 0x40, 0x12, 1, 2, 3, 4};
    private static final byte[] Z64 = {(byte) 0x80, 0x37, 0x12, 0x40, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();

    static LauncherActivity launch() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.await(() -> !shows(launcher, "Checking ROM"));
        return launcher;
    }

    @Test
    public void withoutRomTheLauncherAsksForOneAndOnlineIsOff() throws Exception {
        LauncherActivity launcher = launch();
        assertTrue(shows(launcher, app.getExternalFilesDir(null).getAbsolutePath()));
        assertFalse(button(launcher, "Play in VR").isEnabled());
        assertFalse(button(launcher, "Host (get a code)").isEnabled());
        assertFalse(button(launcher, "Join (enter a code)").isEnabled());
        assertTrue(button(launcher, "Select ROM file...").isEnabled());
    }

    @Test
    public void pickedFileIsVerifiedBeforeItIsInstalled() throws Exception {
        LauncherActivity launcher = launch();
        Uri notes = Uri.parse("content://documents/notes.txt");
        Uri rom = Uri.parse("content://documents/game.v64");
        shadowOf(launcher.getContentResolver()).registerInputStream(notes,
                new ByteArrayInputStream("just some text".getBytes(StandardCharsets.UTF_8)));
        shadowOf(launcher.getContentResolver()).registerInputStream(rom, new ByteArrayInputStream(V64));

        pick(launcher, notes);
        Screens.await(() -> shows(launcher, "not an N64 ROM"));
        assertFalse(RomInstaller.isInstalled(app));

        pick(launcher, rom);
        Screens.await(() -> shows(launcher, "ROM installed and verified. Press Play."));
        assertArrayEquals(V64, Files.readAllBytes(RomInstaller.installedRom(app).toPath()));
        assertTrue(button(launcher, "Play in VR").isEnabled());
    }

    private static void pick(LauncherActivity launcher, Uri uri) {
        button(launcher, "Select ROM file...").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void romCopiedOverUsbIsInstalledOnResume() throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), "Wrestling.V64").toPath(), V64);
        LauncherActivity launcher = launch();
        assertTrue(shows(launcher, "ROM installed and verified. Press Play."));
        assertArrayEquals(V64, Files.readAllBytes(RomInstaller.installedRom(app).toPath()));
    }

    @Test
    public void playStartsTheGameAndClosesTheLauncher() throws Exception {
        Files.write(RomInstaller.installedRom(app).toPath(), V64);
        LauncherActivity launcher = launch();
        assertTrue(shows(launcher, "ROM from last time is ready"));
        button(launcher, "Play in VR").performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void settingsMigrateOnceAndKeepLaterEdits() throws Exception {
        File ini = new File(app.getExternalFilesDir(null), "vr_settings.ini");
        Files.write(ini.toPath(), "render_scale=1.0\n  anchor_max_yaw=60\nfov=90".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("render_scale=0.8\nanchor_max_yaw=35\nfov=90\n", Files.readString(ini.toPath()));

        Files.write(ini.toPath(), "render_scale=1.2\n".getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("render_scale=1.2\n", Files.readString(ini.toPath()));
    }

    @Test
    public void shortCopyNeverCountsAsInstalled() throws Exception {
        assertFalse(RomInstaller.install(app, new ByteArrayInputStream(V64), 100).ok);
        assertFalse(RomInstaller.isInstalled(app));

        File rom = RomInstaller.installedRom(app);
        Files.write(rom.toPath(), Z64);
        assertFalse(RomInstaller.install(app, new ByteArrayInputStream(V64), 100).ok);
        assertArrayEquals(Z64, Files.readAllBytes(rom.toPath()));
        assertArrayEquals(new String[] {rom.getName()}, rom.getParentFile().list());
    }
}
