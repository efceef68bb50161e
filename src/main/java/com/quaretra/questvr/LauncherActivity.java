/*
 * Shows the launch screen, built entirely in code, and routes the player to the game once a ROM is
 * installed. ROM checks and installs go through RomInstaller. Installs run on a worker thread
 * while the busy flag disables the buttons, and their result comes back to the main thread through
 * the handler. Host and Join open a waiting dialog and hand onlineListener to NetSession, whose
 * callbacks update that dialog and launch the game when the match is ready. At creation, a
 * one-time rewrite of two values in the settings file also runs.
 */
package com.quaretra.questvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The pre-game screen. Shows a controls guide, lets the player choose their
 * ROM with Android's file picker, and hosts the online-match entry points.
 */
public class LauncherActivity extends Activity {

    /**
     * Request code passed to the file picker; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_ROM = 1;

    /**
     * Shown in a monospace face so the dot leaders line up into two columns.
     */
    private static final String CONTROLS =
        "Touch controller layout\n" +
        "  Left stick ........ D-Pad (move)\n" +
        "  Right stick ....... Analog stick\n" +
        "  A / B ............. A / B\n" +
        "  X ................. C-Right (switch focus)\n" +
        "  Y ................. C-Left\n" +
        "  Left trigger ...... Block\n" +
        "  Right trigger ..... Step in / out of the ring\n" +
        "  Left grip ......... Evade / pin\n" +
        "  Right grip ........ C-Down (run)\n" +
        "  Stick click ....... Z\n" +
        "  Menu (left) ....... START / pause\n\n" +
        "Your head is the game camera: look around the arena. Menus appear on a big\n" +
        "screen in front of you; the HUD and the pause menu float over the ring.\n" +
        "Hold the Meta button to re-center your view.";

    /**
     * Status line reused for hints, progress and error messages; refresh overwrites it unless a
     * job is running.
     */
    private TextView status;
    private Button pickButton, playButton, hostButton, joinButton;

    /**
     * Bound to the main looper, so worker threads can post view updates back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a ROM job runs; it disables every button and stops refresh from replacing the
     * status text.
     */
    private boolean busy = false;

    private static final int NAVY = 0xFF05091A;
    private static final int BOX = 0xFF0A112A;
    private static final int FRAME_BLUE = 0xFF408CFF;

    /**
     * Builds a fresh drawable on each call, so each framed view gets its own instance.
     */
    private GradientDrawable frame() {
        GradientDrawable box = new GradientDrawable();
        box.setColor(BOX);
        box.setCornerRadius(dp(10));
        box.setStroke(dp(3), FRAME_BLUE);
        return box;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before refresh, which reads the button and status fields it
        // assigns.
        setContentView(buildLayout());
        migrateSettings();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pick up a ROM dropped into the app folder via USB. The copy runs off
        // the main thread so a multi-megabyte ROM does not stall it.
        if (!busy && !RomInstaller.isInstalled(this)) {
            // When returning from the picker, onActivityResult runs before onResume and has
            // already set busy, so no second copy starts alongside it; failures here are silent
            // (false), so a missing ROM just leaves the normal hint.
            runInBackground(() -> RomInstaller.installFromAppFolder(this), false);
        }
    }

    private View buildLayout() {
        int pad = dp(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(NAVY);

        // Left column: the title banner + the controls guide in a frame.
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weights 1.1 and 1 splits the row's width roughly 52% to 48% between the
        // columns.
        root.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));

        // getIdentifier returns 0 when no drawable has that name, so the banner is simply left
        // out.
        int bannerId = getResources().getIdentifier("banner", "drawable", getPackageName());
        if (bannerId != 0) {
            ImageView banner = new ImageView(this);
            banner.setImageResource(bannerId);
            banner.setAdjustViewBounds(true);
            banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
            banner.setContentDescription("WWF No Mercy VR, Meta Quest 3 standalone");
            left.addView(banner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView controls = new TextView(this);
        controls.setText(CONTROLS);
        controls.setTextColor(0xFFCDCDD7);
        controls.setTextSize(13);
        controls.setTypeface(Typeface.MONOSPACE);
        controls.setPadding(dp(18), dp(14), dp(14), dp(14));
        controls.setBackground(frame());
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.topMargin = dp(12);
        left.addView(controls, cl);

        // Right column: actions + the online-match rules, same frame style.
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(24), dp(18), dp(24), dp(18));
        right.setBackground(frame());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        rl.leftMargin = dp(20);
        root.addView(right, rl);

        TextView hint = new TextView(this);
        hint.setText("Pick your ROM, then play, or host or join an online match.");
        hint.setTextColor(0xFFAAAAB4);
        hint.setTextSize(14);
        hint.setPadding(0, 0, 0, dp(12));
        right.addView(hint);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        status.setPadding(0, 0, 0, dp(10));
        right.addView(status);

        // Actions as a row in the right column.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.START);
        playButton = new Button(this);
        playButton.setText("Play in VR");
        playButton.setTextSize(18);
        playButton.setOnClickListener(v -> startGame());
        actions.addView(playButton, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        pickButton = new Button(this);
        pickButton.setText("Select ROM file...");
        pickButton.setTextSize(15);
        pickButton.setOnClickListener(v -> pickRom());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ap.leftMargin = dp(14);
        actions.addView(pickButton, ap);
        right.addView(actions);

        TextView onlineHint = new TextView(this);
        onlineHint.setText("Online match, 2 to 4 players (each on your own Quest, same app version):");
        onlineHint.setTextColor(Color.WHITE);
        onlineHint.setTextSize(16);
        onlineHint.setTypeface(Typeface.DEFAULT_BOLD);
        onlineHint.setPadding(0, dp(16), 0, dp(4));
        right.addView(onlineHint);

        LinearLayout online = new LinearLayout(this);
        online.setOrientation(LinearLayout.HORIZONTAL);
        hostButton = new Button(this);
        hostButton.setText("Host (get a code)");
        hostButton.setTextSize(15);
        hostButton.setOnClickListener(v -> startHosting());
        online.addView(hostButton, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        joinButton = new Button(this);
        joinButton.setText("Join (enter a code)");
        joinButton.setTextSize(15);
        joinButton.setOnClickListener(v -> askForCode());
        LinearLayout.LayoutParams jp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        jp.leftMargin = dp(14);
        online.addView(joinButton, jp);
        right.addView(online);

        // Online-match rules, spelled out.
        TextView rules = new TextView(this);
        rules.setText("The host's game is the one you all play: their save, their " +
            "unlocks. The host is player 1 and presses Start once everyone has " +
            "joined; friends are players 2 to 4 in the order they join.");
        rules.setTextColor(0xFFAAAAB4);
        rules.setTextSize(13);
        rules.setPadding(0, dp(6), 0, 0);
        right.addView(rules);

        // Wrap everything in a ScrollView so the layout can scroll when it does not fit.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(NAVY);
        scroll.addView(root);
        return scroll;
    }

    /**
     * Play, Host and Join need an installed ROM and no running job, while Pick only needs no
     * running job. The status text is rewritten only when idle, so a job's "Checking ROM..." text
     * survives the refresh calls made while it runs.
     */
    private void refresh() {
        boolean installed = RomInstaller.isInstalled(this);
        playButton.setEnabled(installed && !busy);
        pickButton.setEnabled(!busy);
        hostButton.setEnabled(installed && !busy);
        joinButton.setEnabled(installed && !busy);
        pickButton.setText(installed ? "Replace ROM..." : "Select ROM file...");
        if (busy) return;
        if (installed) {
            status.setText("ROM from last time is ready. Press Play, or choose a different ROM.");
        } else {
            // getExternalFilesDir can return null when shared storage is unavailable; the hint
            // then falls back to a relative path built from the package name.
            File dir = getExternalFilesDir(null);
            status.setText("Press \"Select ROM file\" and pick your .z64 / .n64 / .v64 file, or copy it over USB to:\n"
                + (dir != null ? dir.getAbsolutePath() : "Android/data/" + getPackageName() + "/files"));
        }
    }

    private void pickRom() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so the picker does not filter by extension; checking the file
        // falls to RomInstaller.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_ROM);
        } catch (Exception e) {
            // startActivityForResult throws when no activity can handle the intent; the exception
            // is caught here instead of crashing the launcher.
            status.setText("No file picker is available. Copy the ROM to the app folder instead.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and empty results return without touching the UI.
        if (requestCode != REQUEST_ROM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        runInBackground(() -> {
            // The stream is closed when this block ends, so install must finish reading before it
            // returns. Open and read errors become a failed Result whose message the status line
            // shows.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) return new RomInstaller.Result(false, "Could not open that file.");
                return RomInstaller.install(this, in, -1L);
            } catch (Exception e) {
                return new RomInstaller.Result(false, "Could not read that file: " + e.getMessage());
            }
        }, true);
    }

    /** Run a possibly slow ROM job off the main thread, updating the UI after. */
    private void runInBackground(Task task, boolean reportFailure) {
        // Setting busy before refresh disables the buttons at once, so a second job cannot be
        // started from the UI.
        busy = true;
        status.setText("Checking ROM...");
        refresh();
        new Thread(() -> {
            RomInstaller.Result result = task.run();
            // The Result is applied on the main thread. Clearing busy and calling refresh first
            // restores the buttons and default text, then the lines below overwrite that text on
            // success, or on failure when reportFailure is set. A silent failure leaves the
            // default hint.
            handler.post(() -> {
                busy = false;
                refresh();
                // Failures are only shown when the caller asks for them.
                if (!result.ok && reportFailure) {
                    status.setText(result.message);
                } else if (result.ok) {
                    status.setText("ROM installed and verified. Press Play.");
                }
            });
        }).start();
    }

    private void startGame() {
        // Re-checks the install, so a stale enabled button or a match start can't launch without a
        // ROM; refresh then corrects the buttons and text.
        if (!RomInstaller.isInstalled(this)) {
            refresh();
            return;
        }
        Intent intent = new Intent(this, GameActivity.class);
        // finish removes the launcher, so the game is not stacked on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // ---- online matches -------------------------------------------------

    private AlertDialog waiting;
    private TextView waitingText;

    /**
     * One listener serves both host and join sessions; its callbacks read and clear the waiting
     * fields shared with showWaiting.
     */
    private final NetSession.Listener onlineListener = new NetSession.Listener() {
        @Override
        public void onStatus(String text) {
            if (waitingText != null) waitingText.setText(text);
        }
        @Override
        public void onPlayers(int count, boolean canStart) {
            // Only a hosting dialog has a positive button, so for joiners this lookup is null and
            // the call does nothing.
            if (waiting != null && waiting.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                waiting.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(canStart);
            }
        }
        @Override
        public void onReady() {
            if (waiting != null) {
                waiting.dismiss();
                waiting = null;
            }
            // Goes through the same install check as the Play button, and on success this activity
            // finishes.
            startGame();
        }
        @Override
        public void onFailed(String reason) {
            if (waiting != null) {
                waiting.dismiss();
                waiting = null;
            }
            status.setText(reason);
        }
    };

    /**
     * The dialog can't be dismissed by back or an outside tap, so the only ways out are Cancel
     * (which cancels the session) or a listener callback.
     */
    private void showWaiting(String message, final boolean hosting) {
        waitingText = new TextView(this);
        waitingText.setText(message);
        waitingText.setTextSize(20);
        waitingText.setPadding(dp(24), dp(16), dp(24), dp(8));
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Online match")
            .setView(waitingText)
            .setCancelable(false)
            .setNegativeButton("Cancel", (d, w) -> {
                NetSession.cancel();
                waiting = null;
                refresh();
            });
        if (hosting) {
            // A null listener here only creates the button; the real listener is attached after
            // show, because the button exists only then.
            b.setPositiveButton("Start match", null); // wired below
        }
        waiting = b.show();
        if (hosting) {
            // Replacing the button's own click listener stops the dialog from closing on Start. It
            // stays disabled until onPlayers reports that the match can start, and pressing it
            // disables it again so the match is started only once.
            Button start = waiting.getButton(AlertDialog.BUTTON_POSITIVE);
            start.setEnabled(false);
            start.setOnClickListener(v -> {
                start.setEnabled(false);
                waitingText.setText("Starting the match...");
                NetSession.startMatch();
            });
        }
    }

    private void startHosting() {
        // The same code is shown to the host in the dialog and passed to the session, so friends
        // can type it into Join.
        String code = NetSession.newCode();
        showWaiting("Room " + code + ": connecting...", true);
        NetSession.host(code, getFilesDir().getAbsolutePath(),
            NetSession.appVersion(this), onlineListener);
    }

    private void askForCode() {
        final EditText input = new EditText(this);
        // Number-only input capped at 8 characters by the length filter; what the code must look
        // like beyond that is left to NetSession.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        input.setHint("Room code from your friend");
        input.setTextSize(24);
        input.setGravity(Gravity.CENTER);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(24), dp(16), dp(24), dp(8));
        wrap.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
            .setTitle("Join an online match")
            .setView(wrap)
            .setCancelable(false)
            .setPositiveButton("Join", (d, w) -> {
                String code = input.getText().toString().trim();
                // The dialog still closes on an empty code, since a standard positive button
                // dismisses it, so the player just presses Join again.
                if (code.isEmpty()) return;
                showWaiting("Room " + code + ": connecting...", false);
                NetSession.join(code, getFilesDir().getAbsolutePath(),
                    NetSession.appVersion(this), onlineListener);
            })
            .setNegativeButton("Back", null)
            .show();
    }

    // ---- settings migration --------------------------------------------

    /**
     * Rewrite render_scale and anchor_max_yaw in an existing settings file to
     * the new defaults, once. A marker file records that the migration ran, so
     * later edits are kept. Delete the marker to re-apply the defaults.
     */
    private void migrateSettings() {
        // Runs only when the external files dir exists, the settings file exists and the marker
        // does not. With no settings file yet, no marker is written, so the check repeats on later
        // launches.
        File dir = getExternalFilesDir(null);
        File file = settingsFile();
        File marker = dir == null ? null : new File(dir, ".settings_0112");
        if (file == null || marker == null || !file.exists() || marker.exists()) return;
        try {
            StringBuilder out = new StringBuilder();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Keys are matched after trimming, so an indented "  render_scale=1.0" becomes
                // "render_scale=0.8" without its indent. Every other line is copied unchanged with
                // '\n' appended, so a file lacking a final newline gains one.
                String t = line.trim();
                if (t.startsWith("render_scale=")) line = "render_scale=0.8";
                else if (t.startsWith("anchor_max_yaw=")) line = "anchor_max_yaw=35";
                out.append(line).append('\n');
            }
            try (FileOutputStream o = new FileOutputStream(file)) {
                o.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The marker is written only after the settings file, so a failure while writing that
            // file leaves no marker and the rewrite is tried again next launch.
            try (FileOutputStream m = new FileOutputStream(marker)) {
                m.write('1');
            }
        } catch (Exception e) {
            // Best effort: the migration is skipped on error.
        }
    }

    private File settingsFile() {
        File dir = getExternalFilesDir(null);
        return dir == null ? null : new File(dir, "vr_settings.ini");
    }

    /**
     * Converts density-independent units to pixels, rounding to nearest; for example dp(20) is 40
     * px at density 2.0 and 30 px at 1.5.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A ROM job run on the worker thread by runInBackground; its Result decides the status text
     * shown afterwards.
     */
    private interface Task {
        RomInstaller.Result run();
    }
}
