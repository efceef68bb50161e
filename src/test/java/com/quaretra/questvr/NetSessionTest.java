package com.quaretra.questvr;

import static com.quaretra.questvr.Screens.button;
import static com.quaretra.questvr.Screens.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import meetingpoint.RelayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String root = app.getFilesDir().getAbsolutePath();
    private final int version = NetSession.appVersion(app);
    private final List<Peer> peers = new ArrayList<>();
    private RelayServer relay;
    private String url;

    @Before
    public void startRelay() throws Exception {
        relay = RelayServer.start(0);
        url = "ws://127.0.0.1:" + relay.getPort();
        Files.write(new File(root, "relay.txt").toPath(), url.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopAll() throws Exception {
        NetSession.cancel();
        for (Peer peer : peers) peer.ws.close();
        relay.stop();
        settle();
    }

    /** NetSession's reader threads that are alive now. */
    private static List<Thread> readers() {
        List<Thread> readers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("NetSession")) readers.add(thread);
        }
        return readers;
    }

    /** Waits for NetSession's reader to end, so that it can't touch the next session. */
    private static void settle() throws InterruptedException {
        for (Thread thread : readers()) thread.join(5000);
    }

    /** Another headset, played with WebSocketClient through the relay. */
    private final class Peer {
        final WebSocketClient ws;
        final BlockingQueue<WebSocketClient.Message> inbox = new LinkedBlockingQueue<>();

        Peer(String code, String role) throws IOException {
            ws = WebSocketClient.connect(url + "/group/" + NetSession.ROOM_PREFIX + code + "?role=" + role, 5000);
            peers.add(this);
            Thread reader = new Thread(() -> {
                try {
                    for (WebSocketClient.Message m; (m = ws.read()) != null; ) inbox.add(m);
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        private WebSocketClient.Message take(Predicate<WebSocketClient.Message> wanted) throws InterruptedException {
            WebSocketClient.Message[] got = new WebSocketClient.Message[1];
            Screens.await(() -> {
                for (WebSocketClient.Message m; got[0] == null && (m = inbox.poll()) != null; ) {
                    if (wanted.test(m)) got[0] = m;
                }
                return got[0] != null;
            });
            return got[0];
        }

        void text(String text) throws InterruptedException {
            take(m -> m.opcode == 1 && m.text().equals(text));
        }

        /** The next binary message whose first byte after the sender's seat is tag. */
        byte[] binary(int tag) throws InterruptedException {
            return take(m -> m.opcode == 2 && m.data.length > 1 && m.data[1] == tag).data;
        }

        void hello(int version) throws IOException {
            ws.sendBinary(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'H')
                    .put((byte) NetSession.PROTOCOL).putShort((short) version).putShort((short) 5).array());
        }

        /** A host's start for itself and seat 1, laid out as NetSession.sendStart lays it out. */
        void start(int version, long seed, byte[] save, byte[] pak) throws IOException {
            ByteBuffer start = ByteBuffer.allocate(26 + save.length + pak.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 'H').put((byte) NetSession.PROTOCOL).putShort((short) version).put((byte) 4)
                    .putLong(seed).put((byte) 2).put(new byte[] {0, 1, (byte) 0xff, (byte) 0xff})
                    .putInt(save.length).putInt(pak.length).put(save).put(pak);
            ws.send(1, "lock".getBytes(StandardCharsets.UTF_8));
            ws.sendBinary(start.array());
            ws.sendBinary(new byte[] {'S'});
        }
    }

    private LauncherActivity launcherWithRom() throws Exception {
        Files.write(RomInstaller.installedRom(app).toPath(), LauncherActivityTest.V64);
        return LauncherActivityTest.launch();
    }

    private static void join(LauncherActivity launcher, String code) {
        button(launcher, "Join (enter a code)").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText(code);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameStarted(LauncherActivity launcher) throws InterruptedException {
        Screens.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NetSession.online());
    }

    @Test
    public void hostCountsPlayersAndStartsOnceEveryGuestIsMeasured() throws Exception {
        LauncherActivity launcher = launcherWithRom();
        button(launcher, "Host (get a code)").performClick();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        Button start = waiting.getButton(AlertDialog.BUTTON_POSITIVE);
        Screens.await(() -> NetSession.status().contains("1 of 4 players here"));

        Peer guest = new Peer(NetSession.code(), "guest");
        guest.text("seat 1");
        Screens.await(() -> NetSession.status().contains("2 of 4 players here"));
        assertFalse(start.isEnabled());
        guest.hello(version);
        Screens.await(start::isEnabled);
        start.performClick();

        byte[] packet = guest.binary('H');
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, packet[0]);
        assertEquals(NetSession.seed(), in.getLong(6));
        assertArrayEquals(new byte[] {2, 0, 1, (byte) 0xff, (byte) 0xff}, Arrays.copyOfRange(packet, 14, 19));
        guest.binary('S');
        assertGameStarted(launcher);
    }

    @Test
    public void guestJoinsWithACodeAndPlaysTheHostsStart() throws Exception {
        LauncherActivity launcher = launcherWithRom();
        Peer host = new Peer("0042", "host");
        host.text("seat 0");
        join(launcher, "");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        join(launcher, "0042");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.text("joined 1");
        host.binary('H');
        byte[] save = "SAVE".getBytes(StandardCharsets.UTF_8), pak = "PAK".getBytes(StandardCharsets.UTF_8);
        host.start(version, 1234L, save, pak);
        assertGameStarted(launcher);
        assertEquals(1234L, NetSession.seed());
        assertEquals(1, NetSession.port());
        assertEquals(4, NetSession.inputDelay());
        assertArrayEquals(save, NetSession.startSave());
        assertArrayEquals(pak, NetSession.startPak());
    }

    @Test
    public void cancelClosesTheRoomAndFreesTheLauncher() throws Exception {
        LauncherActivity launcher = launcherWithRom();
        button(launcher, "Host (get a code)").performClick();
        Screens.await(() -> NetSession.status().contains("players here"));
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        waiting.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertTrue(button(launcher, "Host (get a code)").isEnabled());
        Screens.await(() -> relay.getConnections().isEmpty());

        // A room left open, then hosting another at once: the old reader ends after the new room began.
        NetSession.host("0301", root, version, null);
        Screens.await(() -> NetSession.status().startsWith("Room 0301"));
        List<Thread> old = readers();
        button(launcher, "Host (get a code)").performClick();
        for (Thread thread : old) thread.join(5000);
        Screens.await(() -> NetSession.status().contains("players here"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void inputCrossesTheRelayRetaggedWithThePortAndALeaveArrivesAsL() throws Exception {
        NetSession.host("0077", root, version, null);
        Screens.await(() -> NetSession.status().startsWith("Room 0077"));
        Peer first = new Peer("0077", "guest");
        first.text("seat 1");
        Peer second = new Peer("0077", "guest");
        second.text("seat 2");
        first.ws.close();
        second.text("left 1");
        second.hello(version);
        Screens.await(() -> NetSession.status().contains("Press Start"));
        NetSession.startMatch();
        second.binary('S');
        Screens.await(NetSession::online);

        // Seat 2 plays port 1.
        second.ws.sendBinary(new byte[] {'I', 5});
        byte[][] got = new byte[1][];
        Screens.await(() -> (got[0] = NetSession.poll()) != null);
        assertArrayEquals(new byte[] {1, 'I', 5}, got[0]);
        NetSession.send(new byte[] {0, 'I', 9});
        assertArrayEquals(new byte[] {0, 0, 'I', 9}, second.binary(0));

        second.ws.close();
        Screens.await(() -> (got[0] = NetSession.poll()) != null);
        assertArrayEquals(new byte[] {1, 'L'}, got[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void renderMessageDrawsTheTextOnARoundedPanel() {
        int width = 300, height = 80;
        int[] pixels = NetSession.renderMessage("Waiting for players", width, height);
        assertEquals(width * height, pixels.length);
        assertEquals(0, Color.alpha(pixels[0]));
        int edge = pixels[height / 2 * width + 2];
        assertEquals(215, Color.alpha(edge));
        assertTrue(Math.abs(Color.blue(edge) - 48) <= 2);
        boolean text = false;
        for (int pixel : pixels) text |= pixel == Color.WHITE;
        assertTrue(text);
    }

    @Test
    public void testStartHostsAndJoinsWithoutTheMenu() throws Exception {
        boolean[] online = new boolean[2];
        Thread hosting = new Thread(() -> online[0] = NetSession.testStart(app, "host:0099:2"));
        hosting.start();
        Screens.await(() -> NetSession.status().startsWith("Room 0099"));
        Peer guest = new Peer("0099", "guest");
        guest.text("seat 1");
        guest.hello(version);
        Screens.await(() -> !hosting.isAlive());
        assertTrue(online[0]);

        NetSession.cancel();
        settle();
        Peer host = new Peer("0100", "host");
        host.text("seat 0");
        Thread joining = new Thread(() -> online[1] = NetSession.testStart(app, "join:0100"));
        joining.start();
        host.text("joined 1");
        host.binary('H');
        host.start(version, 1L, new byte[0], new byte[0]);
        Screens.await(() -> !joining.isAlive());
        assertTrue(online[1]);
    }

    @Test
    public void joinFailuresEndOnTheStatusLine() throws Exception {
        LauncherActivity launcher = launcherWithRom();
        join(launcher, "5555");
        Screens.await(() -> shows(launcher, "Nobody is hosting room 5555. Check the code with your friend."));

        Peer host = new Peer("5556", "host");
        host.text("seat 0");
        join(launcher, "5556");
        host.text("joined 1");
        host.ws.close();
        Screens.await(() -> shows(launcher, "The host left the room."));

        relay.stop();
        settle();
        join(launcher, "5557");
        Screens.await(() -> shows(launcher, "Couldn't reach the meeting point"));
    }

    @Test
    public void aGuestOfAnotherVersionIsRefusedOnBothSides() throws Exception {
        NetSession.host("0201", root, version, null);
        Screens.await(() -> NetSession.status().startsWith("Room 0201"));
        Peer guest = new Peer("0201", "guest");
        guest.text("seat 1");
        guest.hello(version + 1);
        Screens.await(() -> NetSession.status().contains("A friend has a different version of the game ("
                + (version + 1) + ", this headset " + version + ")"));
        assertFalse(NetSession.status().contains("Press Start"));

        NetSession.cancel();
        settle();
        Peer host = new Peer("0202", "host");
        host.text("seat 0");
        NetSession.join("0202", root, version, null);
        host.text("joined 1");
        host.binary('H');
        host.start(version + 1, 1L, new byte[0], new byte[0]);
        Screens.await(() -> NetSession.status().startsWith("The host has a different version of the game"));
        assertFalse(NetSession.online());
    }
}
