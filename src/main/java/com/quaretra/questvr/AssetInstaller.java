package com.quaretra.questvr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Extracts the game data packaged in the APK's assets into app-internal files.
 *
 * The list of files to extract is read from {@code nomercy_assets.txt}; each entry is
 * copied from {@code game/<entry>} to {@code files/assets/<entry>}.
 */
public final class AssetInstaller {
    private static final String TAG = "NoMercy";

    private AssetInstaller() {}

    /**
     * Runs synchronously and never throws: an IOException is logged and the install is retried on
     * the next call, because no stamp was written.
     */
    public static void installIfNeeded(Context context) {
        // Seeds the settings template on every call if it is missing.
        installSettingsTemplate(context);

        File dataDir = new File(context.getFilesDir(), "assets");
        File stamp = new File(dataDir, ".installed");

        // The stamp holds the package's lastUpdateTime, so reinstalling or updating the APK
        // changes it and forces a fresh extract.
        String version;
        try {
            version = Long.toString(
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).lastUpdateTime);
        } catch (Exception e) {
            // If the lookup keeps failing, the stamp stores "unknown" and matches on later
            // launches, so no re-extract happens.
            version = "unknown";
        }

        // A new APK build (new lastUpdateTime) triggers a re-extract.
        if (stamp.isFile() && version.equals(readFile(stamp))) {
            return;
        }

        AssetManager am = context.getAssets();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(am.open("nomercy_assets.txt"), "UTF-8"))) {
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null) {
                String relPath = line.trim();
                if (relPath.isEmpty()) continue;
                // Every entry's parent is at least dataDir, so the first entry also creates
                // dataDir. The stamp write below depends on that directory existing.
                File out = new File(dataDir, relPath);
                File parent = out.getParentFile();
                // The mkdirs result is not checked. A failure surfaces when FileOutputStream
                // throws, which aborts the remaining entries.
                if (parent != null) parent.mkdirs();
                try (InputStream in = am.open("game/" + relPath);
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                count++;
            }
            // Stamp only on full success, so an interrupted install retries next launch.
            try (OutputStream os = new FileOutputStream(stamp)) {
                os.write(version.getBytes("UTF-8"));
            }
            Log.i(TAG, "installed " + count + " asset files");
        } catch (IOException e) {
            Log.e(TAG, "asset install failed", e);
        }
    }

    /**
     * Copies the editable settings template into the external files dir if it is not
     * there yet.
     */
    static void installSettingsTemplate(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return; // external storage unavailable
        File dest = new File(dir, "vr_settings.ini");
        if (dest.exists()) return; // never overwrite user edits
        // The asset is opened before dest is created, so a missing asset leaves no empty file
        // behind.
        try (InputStream in = context.getAssets().open("game/vr_settings.ini");
             OutputStream os = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "could not write the settings template", e);
        }
    }

    /**
     * Returns "" if the file is missing, empty or unreadable. That never equals a version, because
     * the version is digits or "unknown".
     */
    private static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Only up to 256 bytes, read once, are enough for a decimal long. The cast is in
            // range.
            byte[] buf = new byte[(int) Math.min(file.length(), 256)];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }
}
