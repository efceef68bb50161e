/*
 * Runs the online lobby and input relay for one match, all in static state shared by the caller, a
 * background reader thread and the game loop. host() or join() resets that state and starts a
 * thread that opens a WebSocket to a room on the relay, then sorts incoming text control messages
 * and binary packets. Both sides time ten ping round trips; each guest reports its timing in a
 * hello, and the host gathers these until startMatch() sends the roster, seed, input delay, save
 * and mod file. Once online, the game loop sends its input with send() and drains peer packets
 * with poll(). Fields shared across threads are guarded by lock or are volatile, and listener
 * callbacks are posted to the main looper.
 */
package com.quaretra.questvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Drives the online handshake for one match. It opens a socket to the meeting
 * point's room named by the code, and when it gets a player slot back it drops
 * into the host/guest script that starts the game; after that it moves the
 * peers' raw input packets over in both directions until the match ends.
 */
public final class NetSession {

    static final String DEFAULT_RELAY = "wss://relay.example";

    /**
     * Number of round trips sampled before pongBack publishes rtt; with 10 samples it reads sorted
     * index 10*3/4 = 7.
     */
    static final int PINGS = 10;

    /**
     * Starting value of inputDelay and the lower clamp for the delay the host computes in
     * sendStart.
     */
    static final int INPUT_DELAY = 3;
    // Input delay limit, in frames.
    static final int MAX_INPUT_DELAY = 10;

    /**
     * Seats run 0..3; this sizes PORT_OF_SEAT and the seat table in the start hello.
     */
    static final int MAX_PLAYERS = 4;

    /**
     * Joined with the code to name the room path segment, so code 0042 becomes group/NM0042.
     */
    static final String ROOM_PREFIX = "NM";

    /**
     * Byte limit for the mod file; readBounded returns null for anything larger, so the host then
     * sends a zero length.
     */
    static final int MAX_PAK = 32 * 1024;

    static final int MAX_SAVE = 128 * 1024;

    /**
     * Zero-padded to four digits, so nextInt returning 42 gives "0042"; there are 10000 possible
     * codes.
     */
    static String newCode() {
        return String.format("%04d", new SecureRandom().nextInt(10000));
    }

    /**
     * Second byte of every hello; a mismatch gets a guest blocked on the host and makes a guest's
     * session fail.
     */
    static final int PROTOCOL = 2;

    static String savePath(String root) {
        return root + "/saves/wwf.nomercy.us.bin";
    }

    static String pakPath(String root) {
        return root + "/saves/wwf.nomercy.us.pak.bin";
    }

    /**
     * Every callback is posted to the main looper through post(), never called on the reader
     * thread.
     */
    interface Listener {
        void onStatus(String text);

        void onPlayers(int count, boolean ready);

        void onReady();

        void onFailed(String text);
    }

    static void host(String code, String stateRoot, int appVersion, Listener listener) {
        start(code, stateRoot, true, appVersion, listener);
    }

    static void join(String code, String stateRoot, int appVersion, Listener listener) {
        start(code, stateRoot, false, appVersion, listener);
    }

    /**
     * Clearing reader under the lock is what makes the old run() see it is no longer current, so
     * it closes its own socket and returns without touching the next session's fields.
     */
    static void cancel() {
        synchronized (lock) {
            current = null;
            online = false;
            // The old reader thread sees this and leaves the next session alone.
            reader = null;
            WebSocketClient s = socket;
            if (s != null) { s.close(); socket = null; }
        }
    }

    /**
     * Sending uses the socket, so it runs on its own thread; sendStart does nothing unless this is
     * seat 0, a socket exists and the start hasn't begun.
     */
    static void startMatch() { // host only
        new Thread(NetSession::sendStart, "NetSessionStart").start();
    }

    /**
     * cancel() comes first so the previous thread and socket are detached before the shared fields
     * are reset to their defaults below.
     */
    private static void start(String code, String stateRoot, boolean host, int appVersion, Listener listener) {
        cancel();
        synchronized (lock) {
            current = listener;
            NetSession.code = code;
            seat = -1;
            NetSession.port = 0;
            NetSession.players = 2;
            relayDown = false;
            started = false;
            rtt = -1;
            rtts.clear();
            guests.clear();
            blockedGuests.clear();
            Arrays.fill(PORT_OF_SEAT, -1);
            toGame.clear();
            version = appVersion;
        }
        // The relay address is read on the caller's thread, before the reader thread starts.
        final String url = relayUrl(stateRoot);
        reader = new Thread(() -> run(url, code, host, stateRoot, appVersion), "NetSession");
        reader.start();
    }

    private static String relayUrl(String stateRoot) {
        File[] files = {new File(stateRoot, "relay.txt"),
                        new File(EXTERNAL_FOLDER, "relay.txt")};
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[256];
                int read = in.read(buffer);
                String url = (read > 0 ? new String(buffer, 0, read, StandardCharsets.UTF_8) : "").trim();
                if (url.startsWith("ws://") || url.startsWith("wss://")) return url;
            } catch (IOException ignored) {}
        }
        return DEFAULT_RELAY;
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static void post(Runnable r) { ui.post(r); }

    /**
     * status keeps the last message for status() even when no listener is set.
     */
    private static void say(String text) {
        status = text;
        Listener l = current;
        if (l != null) post(() -> l.onStatus(text));
    }

    /**
     * Also clears online, so the game stops treating the session as live.
     */
    private static void fail(String text) {
        status = text;
        online = false;
        Listener l = current;
        if (l != null) post(() -> l.onFailed(text));
    }

    private static void run(String url, String code, boolean host, String stateRoot, int appVersion) {
        // Trailing slashes are stripped first, so a base ending in "/" with code 0042 as host
        // gives base + "/group/NM0042?role=host".
        final String roomUrl = url.replaceAll("/+$", "") + "/group/" + ROOM_PREFIX + code
                + "?role=" + (host ? "host" : "guest");
        say("Connecting to the meeting point...");
        WebSocketClient ws;
        try {
            ws = WebSocketClient.connect(roomUrl, 8000);
        } catch (IOException e) {
            synchronized (lock) {
                // Only the current session reports the failure; a cancelled one stays silent.
                if (reader == Thread.currentThread()) fail("Couldn't reach the meeting point ("
                        + e.getMessage() + "). Check the headset's Wi-Fi.");
            }
            return;
        }
        synchronized (lock) {
            // Cancelled while connecting: this socket belongs to no session.
            if (reader != Thread.currentThread()) { ws.close(); return; }
            socket = ws;
        }
        // The host's save + mod files, sent along with the start packet.
        if (host) {
            // The mask keeps the low 47 bits, so the seed is never negative.
            seed = new SecureRandom().nextLong() & 0x7fffffffffffL;
            // The host's own files; null when missing or over the limit.
            save = readBounded(savePath(stateRoot), MAX_SAVE);
            pak = readBounded(pakPath(stateRoot), MAX_PAK);
        }
        try {
            for (;;) {
                // A null message is the end of the stream and leaves the loop.
                WebSocketClient.Message m = ws.read();
                if (m == null) break;
                // Opcode 1 is a WebSocket text frame, which carries the relay's control words; any
                // other frame is a binary peer packet.
                if (m.opcode == 1) {
                    if (!text(ws, m.text(), host, code)) { ws.close(); return; }
                } else {
                    byte[] packet = m.data;
                    // Binary packets are read as [sender seat][tag...]; shorter ones carry no tag.
                    if (packet.length < 2) continue;
                    int sender = packet[0] & 0xff;
                    // In a match every packet is forwarded to the game without checking its tag.
                    if (online) {
                        // Retag with the sender's game port, queue it for the game loop.
                        int port = sender < MAX_PLAYERS ? PORT_OF_SEAT[sender] : -1;
                        if (port >= 0) {
                            packet[0] = (byte) port;
                            toGame.add(packet);
                        }
                    } else if (packet[1] == 'H') {
                        if (!hello(packet, sender, host, appVersion)) { ws.close(); return; }
                    } else if (packet[1] == 'S' && !host && sender == 0) {
                        ready();
                    }
                    // Anything else before `online` is ignored.
                }
            }
        } catch (IOException ignored) {
            // Treated like the end of the stream below.
        }
        // This stops send(). If the match was already running, every other port gets an 'L'
        // packet, so the game sees all peers leave. A cancelled session's thread does neither.
        synchronized (lock) {
            // A cancelled session's thread leaves the shared state alone.
            if (reader != Thread.currentThread()) return;
            // Makes send() drop further packets.
            relayDown = true;
            if (!online) fail("The connection to the meeting point was lost.");
            else for (int port = 0; port < players; port++)
                if (port != NetSession.port) toGame.add(new byte[]{(byte) port, 'L'});
        }
    }

    /**
     * @return false if the room has to close (error, or the host left).
     */
    private static boolean text(WebSocketClient ws, String msg, boolean host, String code) throws IOException {
        if (msg.equals("pong")) {
            // Each pong closes one ping round trip.
            pongBack(ws, host);
        } else if (msg.startsWith("seat ")) {
            // The relay names our seat; parse gives -1 if the text is malformed. The ping series
            // starts right after.
            seat = parse(msg.substring(5));
            if (host) hostChanged();
            else say("You're in room " + code + ". Waiting for the host to start the match...");
            // Stamped just before sending so the pong measures one full round trip.
            pingStart = System.nanoTime();
            ws.send(1, "ping".getBytes(StandardCharsets.UTF_8));
        } else if (msg.startsWith("joined ")) {
            int peerSeat = parse(msg.substring(7));
            // A guest starts at link time -1 until its hello reports one; seat 0 and out-of-range
            // seats are ignored.
            if (host && peerSeat > 0 && peerSeat < MAX_PLAYERS) {
                synchronized (lock) {
                    guests.put(peerSeat, -1);
                }
                hostChanged();
            }
        } else if (msg.startsWith("left ")) {
            int peerSeat = parse(msg.substring(5));
            // During a match a departure becomes an 'L' packet for that peer's port.
            if (online) {
                int port = peerSeat >= 0 && peerSeat < MAX_PLAYERS ? PORT_OF_SEAT[peerSeat] : -1;
                if (port >= 0) toGame.add(new byte[]{(byte) port, 'L'});
            } else if (!host && peerSeat == 0) {
                fail("The host left the room.");
                return false;
            } else if (host) {
                synchronized (lock) {
                    guests.remove(peerSeat);
                    blockedGuests.remove(peerSeat);
                }
                hostChanged();
            }
        } else if (msg.equals("nohost"))  { fail("Nobody is hosting room " + code + ". Check the code with your friend."); return false; }
        else if (msg.equals("taken")) { fail("Room " + code + " is already in use. Try again for a new code."); return false; }
        else if (msg.equals("full"))  { fail("Room " + code + " is full, or its match has already started."); return false; }
        // Other text messages are ignored.
        return true;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Take a round trip time, and if that was the last one, publish the estimate.
     */
    private static void pongBack(WebSocketClient ws, boolean host) throws IOException {
        // Ten samples sorted ascending give index 7, the eighth smallest; 80,000,000 ns divided by
        // 2,000,000 gives rtt = 40 ms.
        final boolean done;
        synchronized (lock) {
            // rtts is cleared in start(), so each session counts its own samples.
            rtts.add(System.nanoTime() - pingStart);
            done = rtts.size() >= PINGS;
            if (done) {
                List<Long> sorted = new ArrayList<>(rtts);
                Collections.sort(sorted);
                // This is the path through the relay, not a peer-to-peer line.
                rtt = (int) (sorted.get(sorted.size() * 3 / 4) / 2_000_000); // half of the p75 RTT: a one-way estimate
                StringBuilder samples = new StringBuilder();
                for (long r : sorted) samples.append(' ').append(r / 1_000_000);
                Log.i("NetSession", "to the meeting point: " + rtt + " ms one way"
                        + " (round trips:" + samples + ")");
            }
        }
        // Until PINGS samples exist, each pong sends the next ping.
        if (!done) {
            pingStart = System.nanoTime();
            ws.send(1, "ping".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The host only needs its rtt set so hostChanged can report ready; a guest sends a 6-byte
        // little-endian hello: 'H', protocol, version, then its rtt in ms capped at 65535.
        if (host) { hostChanged(); return; }
        ByteBuffer hello = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        hello.put((byte) 'H').put((byte) PROTOCOL).putShort((short) version)
                .putShort((short) Math.min(rtt, 0xffff));
        ws.sendBinary(hello.array());
    }

    private static boolean hello(byte[] hello, int sender, boolean host, int version) {
        // Byte 0 is the sender seat, so parsing starts at offset 1.
        ByteBuffer in = ByteBuffer.wrap(hello, 1, hello.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        in.get(); // the 'H' tag
        int protocol = in.get() & 0xff;
        // A hello without the game version reads as version 0.
        int theirVersion = in.remaining() >= 2 ? in.getShort() & 0xffff : 0;

        if (host) {
            // The host ignores hellos from itself or from seats outside 1..3.
            if (sender <= 0 || sender >= MAX_PLAYERS) return true;
            synchronized (lock) {
                // A mismatched guest is moved out of guests into blockedGuests, so sendStart never
                // puts it in the roster.
                if (protocol != PROTOCOL || theirVersion != version) {
                    guests.remove(sender);
                    blockedGuests.put(sender, theirVersion);
                } else if (guests.containsKey(sender)) {
                    guests.put(sender, in.remaining() >= 2 ? in.getShort() & 0xffff : 0);
                }
            }
            hostChanged();
            return true;
        }
        // A guest acts only on the host's hello, which is the start packet.
        if (sender != 0) return true;

        if (protocol != PROTOCOL || theirVersion != version) {
            fail("The host has a different version of the game ("
                    + theirVersion + ", this headset " + version + "). Everyone needs the same one.");
            return false;
        }
        // Reads the sendStart layout after the version: delay byte, 8-byte seed, player count,
        // four seat bytes, save length, mod length, then the file bytes.
        int inputDelay = in.get() & 0xff;
        long seed = in.getLong();
        int count = in.get() & 0xff;
        int[] seats = new int[MAX_PLAYERS];
        for (int i = 0; i < MAX_PLAYERS; i++) seats[i] = in.get() & 0xff;
        int saveLen = in.getInt(), pakLen = in.getInt();
        int port;
        synchronized (lock) {
            Arrays.fill(PORT_OF_SEAT, -1);
            port = -1;
            // p is the game port; seat bytes of 0xff fail the check and are skipped. Our port is
            // the one whose seat equals ours.
            for (int p = 0; p < count && p < MAX_PLAYERS; p++)
                if (seats[p] < MAX_PLAYERS) {
                    PORT_OF_SEAT[seats[p]] = p;
                    if (seats[p] == seat) port = p;
                }
        }
        if (port < 0) { fail("The host started the match without this headset."); return false; }
        // Fill the session fields before `online` flips in `ready()`.
        NetSession.port = port;
        // The count is clamped to 2..4 and the delay to 1..10 frames.
        NetSession.players = Math.max(2, Math.min(MAX_PLAYERS, count));
        NetSession.seed = seed;
        NetSession.inputDelay = Math.max(1, Math.min(MAX_INPUT_DELAY, inputDelay));
        // Lengths are clamped to the bytes left and to zero, so a short or negative length gives a
        // shorter array instead of an underflow.
        byte[] hostSave = new byte[Math.max(0, Math.min(saveLen, in.remaining()))];
        in.get(hostSave);
        byte[] hostPak = new byte[Math.max(0, Math.min(pakLen, in.remaining()))];
        in.get(hostPak);
        // Empty becomes null, matching a host that had no file.
        save = hostSave.length > 0 ? hostSave : null;
        pak = hostPak.length > 0 ? hostPak : null;
        return true;
    }

    /**
     * Publishes the host's lobby state: the arrival count and whether Start can be pressed.
     */
    private static void hostChanged() {
        final int arrived;
        final boolean ready;
        String message = "";
        synchronized (lock) {
            // Seats 1..3 are the guests, seat 0 is this host.
            arrived = guests.size() + 1;
            ready = rtt >= 0 && !guests.isEmpty()
                    && !guests.values().contains(-1);
            // Each pass overwrites message, so only the last blocked guest's version is shown.
            for (int theirVersion : blockedGuests.values())
                message = " A friend has a different version of the game (" + theirVersion
                        + ", this headset " + version + ") and can't play.";
        }
        say("Room " + code + ": tell your friends the code. " + arrived + " of " + MAX_PLAYERS
                + " players here." + (ready ? " Press Start when everyone is in."
                : " Waiting for friends...") + message);
        Listener l = current;
        if (l != null) post(() -> l.onPlayers(arrived, ready));
    }

    private static void sendStart() {
        final List<Integer> seats, delays;
        final WebSocketClient ws;
        synchronized (lock) {
            ws = socket;
            // The started flag is set under the lock, so a second call returns here.
            if (ws == null || started || seat != 0) return;
            started = true;
            seats = new ArrayList<>();
            delays = new ArrayList<>();
            seats.add(0);              // the host is always port 0
            delays.add(Math.max(0, rtt));
            // TreeMap order numbers ports by seat: guests {2:40, 3:-1} give seats [0, 2], so seat
            // 2 becomes port 1 and the unmeasured seat 3 is left out.
            for (Map.Entry<Integer, Integer> g : guests.entrySet())
                if (g.getValue() >= 0 && seats.size() < MAX_PLAYERS) {
                    seats.add(g.getKey());
                    delays.add(g.getValue());
                }
            Arrays.fill(PORT_OF_SEAT, -1);
            for (int p = 0; p < seats.size(); p++) PORT_OF_SEAT[seats.get(p)] = p;
        }
        // Too few players: started is reset so Start can be pressed again.
        if (seats.size() < 2) { synchronized (lock) { started = false; } return; }

        // Enough frames to cover the two slowest paths through the relay,
        // plus a 60 ms margin.
        delays.sort(Collections.reverseOrder());
        // With delays [40, 25]: (40 + 25 + 60) / 33.33 = 3.75, rounded up to 4 frames, then
        // clamped to 3..10.
        int delay = (int) Math.ceil((delays.get(0) + delays.get(1) + 60.0) / FRAME_MS);
        inputDelay = Math.max(INPUT_DELAY, Math.min(MAX_INPUT_DELAY, delay));
        // These fields are set before ready() flips online, so the game reads the final values.
        players = seats.size();
        port = 0;
        Log.i("NetSession", players + " players, delays to the meeting point "
                + delays + " ms, input delay " + inputDelay + " frames");
        // Missing files are sent as zero length; guests turn these back into null.
        byte[] save = NetSession.save != null ? NetSession.save : new byte[0];
        byte[] pak  = NetSession.pak  != null ? NetSession.pak  : new byte[0];
        // 26 fixed bytes: tag, protocol, 2 version, delay, 8 seed, count, 4 seats and two 4-byte
        // lengths.
        ByteBuffer start = ByteBuffer.allocate(10 + 16 + save.length + pak.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        start.put((byte) 'H').put((byte) PROTOCOL).putShort((short) version)
                .put((byte) inputDelay).putLong(seed).put((byte) players);
        for (int p = 0; p < MAX_PLAYERS; p++)
            start.put((byte) (p < seats.size() ? seats.get(p) : 0xff));
        start.putInt(save.length).putInt(pak.length).put(save).put(pak);
        try {
            // Lock first so no one else can join what the host just froze.
            ws.send(1, "lock".getBytes(StandardCharsets.UTF_8));
            ws.sendBinary(start.array());
            ws.sendBinary(new byte[]{'S'});
        } catch (IOException e) {
            fail("The connection to the meeting point was lost.");
            return;
        }
        // The host goes online only after all three sends succeed.
        ready();
    }

    private static void ready() {
        // Goes first so the game sees the session as live by the time the listener is told.
        online = true;
        say("Starting the online match.");
        Listener l = current;
        if (l != null) post(l::onReady);
    }

    private static byte[] readBounded(String path, int limit) {
        File f = new File(path);
        // Returns null when the path is not a regular file or exceeds the limit; an empty file
        // gives an empty array.
        if (!f.isFile() || f.length() > limit) return null;
        try (InputStream in = new FileInputStream(f)) {
            int len = (int) f.length();
            byte[] bytes = new byte[len];
            for (int at = 0; at < len; ) {
                int got = in.read(bytes, at, len - at);
                // If the stream ends early, the rest of the array stays zero.
                if (got < 0) return bytes;
                at += got;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The installed package's version code, sent in the hello so that only
     * matching builds play together; 0 when it can't be read.
     */
    static int appVersion(Context context) {
        // Any failure while reading the package info gives 0.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Hosts or joins a room without the menu, logging its progress. Spec:
     * {@code host|join[:room[:players]]}; without a room a new code is drawn.
     * Waits up to three minutes.
     *
     * @return true once the match is online
     */
    public static boolean testStart(Context ctx, String spec) {
        // Example: "host:0042:3" hosts room 0042 and starts once three players are in; a bad
        // player count parses to -1 and clamps to 2.
        String root = ctx.getFilesDir().getAbsolutePath();
        final Object lk = new Object();
        final int[] result = new int[1]; // 1 = online, 2 = failed
        String[] parts = spec.split(":");
        final String code = parts.length > 1 ? parts[1] : newCode();
        final int wanted = parts.length > 2 ? Math.max(2, Math.min(MAX_PLAYERS, parse(parts[2]))) : 2;
        Listener l = new Listener() {
            public void onStatus(String s) { Log.i("NetSession", s); }
            // Only hostChanged calls onPlayers, so a joining test never starts a match itself.
            public void onPlayers(int players, boolean ready) {
                // Host only: start the match the moment everyone asked for is in.
                if (ready && players >= wanted) startMatch();
            }
            public void onReady() {
                synchronized (lk) { result[0] = 1; lk.notifyAll(); }
            }
            public void onFailed(String s) {
                Log.i("NetSession", "failed: " + s);
                synchronized (lk) { result[0] = 2; lk.notifyAll(); }
            }
        };
        // Any first part other than "join" hosts.
        if ("join".equals(parts[0])) join(code, root, appVersion(ctx), l);
        else host(code, root, appVersion(ctx), l);
        long deadline = System.currentTimeMillis() + 180_000;
        synchronized (lk) {
            // Waits in one-second slices until a result or the three-minute deadline; an interrupt
            // ends the wait.
            while (result[0] == 0 && System.currentTimeMillis() < deadline) {
                try { lk.wait(1000); } catch (InterruptedException e) { break; }
            }
        }
        // A timeout or failure tears the session down.
        if (result[0] != 1) cancel();
        return result[0] == 1;
    }

    /**
     * Read by the game loop; true only between ready() and a fail() or cancel().
     */
    private static volatile boolean online = false;
    public static boolean online() { return online; }
    private static volatile int port = 0;
    public static int port() { return port; }
    /** The roster size. */
    private static volatile int players = 2;
    public static int players() { return players; }
    private static volatile int inputDelay = INPUT_DELAY;
    public static int inputDelay() { return inputDelay; }
    private static volatile long seed = 0;
    public static long seed() { return seed; }
    /** The host's save and mod file; {@code null} if it had none. */
    private static volatile byte[] save = null, pak = null;
    public static byte[] startSave() { return save; }
    public static byte[] startPak() { return pak; }
    private static volatile String code = "";
    public static String code() { return code; }

    /** Hands one input packet to the meeting point for the room. */
    public static void send(byte[] packet) {
        WebSocketClient s;
        synchronized (lock) { s = socket; }
        if (s == null || relayDown) return;
        try { s.sendBinary(packet); } catch (IOException e) { relayDown = true; }
    }

    /** One packet from another peer, `[port][input...]`. */
    public static byte[] poll() { return toGame.poll(); }

    public static String status() { return status; }

    /** Draws a message onto a rounded panel and returns its ARGB pixels. */
    public static int[] renderMessage(String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
        panel.setColor(Color.argb(215, 12, 24, 48));
        float h = height, w = width;
        float radius = 0.22f * h;
        canvas.drawRoundRect(new RectF(0f, 0f, w, h), radius, radius, panel);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        float size = 0.34f * h;
        paint.setTextSize(size);
        String[] lines = {text};
        float maxWidth = 0.92f * w;
        // Too wide means over 92% of the width; for a 40-character text the space search starts at
        // index 28.
        if (paint.measureText(text) > maxWidth) {
            // Break at the last space near the middle, then shrink until every line fits.
            int space = text.lastIndexOf(' ', text.length() / 2 + 8);
            if (space > 0) lines = new String[]{text.substring(0, space), text.substring(space + 1)};
            size = 0.27f * h;
            paint.setTextSize(size);
            for (String line : lines)
                while (paint.measureText(line) > maxWidth && size > 10f) {
                    size -= 2f;
                    paint.setTextSize(size);
                }
        }
        float lineHeight = 1.2f * size;
        // Centres the block of lines vertically; ascent() is negative, so subtracting it moves the
        // first baseline down.
        float top = (h - lines.length * lineHeight) / 2f - paint.ascent() - (lineHeight - size) / 2f;
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], w / 2f, i * lineHeight + top, paint);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Pixels are copied out first, so the bitmap can be released here.
        bitmap.recycle();
        return pixels;
    }

    /**
     * Guards socket, current, reader, guests, blockedGuests, rtts, PORT_OF_SEAT and started.
     */
    private static final Object lock = new Object();
    private static WebSocketClient socket;
    private static Listener current;
    private static Thread reader;
    /**
     * Filled by the reader thread and drained by poll() on the game loop.
     */
    private static final ConcurrentLinkedQueue<byte[]> toGame = new ConcurrentLinkedQueue<>();
    private static volatile String status = "";
    /** Set once the host has begun sending the start. */
    private static volatile boolean started = false;
    /** Our seat in the room, -1 until the room names it. */
    private static volatile int seat = -1; // net identity, 0 = host
    /** port[seat] = the game port, -1 = not in the game. */
    private static final int[] PORT_OF_SEAT = {-1, -1, -1, -1};
    /** Guests the host sees, seat -> the link time, -1 until measured. */
    private static final TreeMap<Integer, Integer> guests = new TreeMap<>();
    /** Guests on another version of the game, seat -> their version: blocked, not played. */
    private static final TreeMap<Integer, Integer> blockedGuests = new TreeMap<>();
    private static final List<Long> rtts = new ArrayList<>();
    /**
     * Only the reader thread touches this.
     */
    private static long pingStart;
    /**
     * One-way estimate in ms; -1 until PINGS pongs have arrived.
     */
    private static volatile int rtt = -1;
    private static volatile boolean relayDown;
    private static volatile int version;
    /**
     * Second place searched for relay.txt, after the state root.
     */
    static final String EXTERNAL_FOLDER = "/sdcard/Android/data/com.quaretra.questvr/files";
    /**
     * Converts the delay in ms into frames in sendStart.
     */
    static final double FRAME_MS = 1000.0 / 30.0; // one frame at 30 fps
}
