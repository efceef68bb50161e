package com.quaretra.questvr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Verifies the player's ROM and installs it into the app's private files dir, where
 * GameActivity hands it to the game.
 */
final class RomInstaller {

    /** The first four bytes of the cartridge image in its three byte orders: z64, n64, v64. */
    private static final int[][] MAGICS = {
        {0x80, 0x37, 0x12, 0x40},
        {0x40, 0x12, 0x37, 0x80},
        {0x37, 0x80, 0x40, 0x12},
    };

    private RomInstaller() {}

    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    static File installedRom(Context context) {
        return new File(context.getFilesDir(), "rom.bin");
    }

    static boolean isInstalled(Context context) {
        return installedRom(context).isFile();
    }

    /**
     * Copies the ROM to a temporary file that replaces the installed one only when the whole copy
     * succeeded, so a failed or short copy leaves the earlier ROM in place.
     *
     * @param size the expected length, or -1 when it is not known
     */
    static Result install(Context context, InputStream in, long size) {
        byte[] head = new byte[4];
        File rom = installedRom(context);
        File tmp = new File(rom.getParentFile(), rom.getName() + ".tmp");
        try {
            int got = 0;
            while (got < head.length) {
                int n = in.read(head, got, head.length - got);
                if (n < 0) break;
                got += n;
            }
            if (got < head.length || !isRom(head)) {
                return new Result(false, "That file is not an N64 ROM (.z64, .n64 or .v64).");
            }
            long copied = got;
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(head);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    copied += n;
                }
            }
            if (size >= 0 && copied != size) {
                tmp.delete();
                return new Result(false, "The ROM copy is incomplete (" + copied + " of " + size
                        + " bytes). Try again.");
            }
            Files.move(tmp.toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return new Result(true, "ROM installed and verified.");
        } catch (IOException e) {
            tmp.delete();
            return new Result(false, "Could not install the ROM: " + e.getMessage());
        }
    }

    /** Installs a ROM that was copied over USB into the app folder. */
    static Result installFromAppFolder(Context context) {
        File dir = context.getExternalFilesDir(null);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (!file.isFile() || !(name.endsWith(".z64") || name.endsWith(".n64")
                        || name.endsWith(".v64"))) continue;
                try (InputStream in = new FileInputStream(file)) {
                    return install(context, in, file.length());
                } catch (IOException e) {
                    return new Result(false, "Could not read " + file.getName() + ": " + e.getMessage());
                }
            }
        }
        return new Result(false, "No ROM in the app folder.");
    }

    private static boolean isRom(byte[] head) {
        for (int[] magic : MAGICS) {
            boolean match = true;
            for (int i = 0; i < magic.length; i++) match &= (head[i] & 0xff) == magic[i];
            if (match) return true;
        }
        return false;
    }
}
