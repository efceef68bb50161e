package com.quaretra.questvr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher as Android does, on a landscape headset-sized screen, prints its status
 * line and saves the screen to target/launcher.png. The normal test run skips it; start it with
 * {@code mvn -B -q test -Dtest=LauncherStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class)
                .create().start().resume().visible().get();
        Screens.await(() -> !Screens.shows(launcher, "Checking ROM"));
        shadowOf(Looper.getMainLooper()).idle();
        Field status = LauncherActivity.class.getDeclaredField("status");
        status.setAccessible(true);
        System.out.println("status: " + ((TextView) status.get(launcher)).getText());

        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/launcher.png");
    }
}
