/*
 * Stand-in for the meeting point, the game's WebSocket relay (a game's server: not rebuilt here).
 * It serves rooms as NetSession uses them, on 127.0.0.1, built on the Java-WebSocket library:
 * - /group/<room>?role=host opens the room and answers "seat 0", or "taken" when it has a host;
 * - /group/<room>?role=guest answers "nohost" or "full", or "seat N" for the lowest free seat
 *   1..3, and tells the other members "joined N";
 * - the text "ping" is answered "pong", the text "lock" closes the room to newcomers;
 * - a binary message from seat S goes to every other member as the byte S, then the message;
 * - a member that leaves is told to the others as "left S"; an empty room goes.
 * Start by hand: the port is the one argument.
 */
package meetingpoint;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RelayServer extends WebSocketServer {
    private static final int SEATS = 4;

    private static final class Room {
        final WebSocket[] seats = new WebSocket[SEATS];
        boolean locked;
    }

    private static final class Member {
        final String room;
        final int seat;

        Member(String room, int seat) {
            this.room = room;
            this.seat = seat;
        }
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the relay and returns once it listens. */
    public static RelayServer start(int port) throws InterruptedException {
        RelayServer relay = new RelayServer(port);
        relay.start();
        relay.started.await();
        return relay;
    }

    public static void main(String[] args) throws InterruptedException {
        RelayServer relay = start(Integer.parseInt(args[0]));
        System.out.println("meeting point stand-in on ws://127.0.0.1:" + relay.getPort());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    // The callbacks lock the rooms, not the server: WebSocketServer.stop() holds the server's
    // monitor while it waits for them.
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] target = handshake.getResourceDescriptor().split("\\?", 2);
        if (!target[0].startsWith("/group/") || target.length < 2) {
            conn.close();
            return;
        }
        String name = target[0].substring("/group/".length());
        boolean host = target[1].contains("role=host");
        synchronized (rooms) {
            Room room = rooms.get(name);
            int seat = -1;
            if (host) {
                if (room != null && room.seats[0] != null) {
                    refuse(conn, "taken");
                    return;
                }
                if (room == null) rooms.put(name, room = new Room());
                seat = 0;
            } else {
                if (room == null || room.seats[0] == null) {
                    refuse(conn, "nohost");
                    return;
                }
                for (int s = 1; s < SEATS && seat < 0 && !room.locked; s++) {
                    if (room.seats[s] == null) seat = s;
                }
                if (seat < 0) {
                    refuse(conn, "full");
                    return;
                }
            }
            room.seats[seat] = conn;
            conn.setAttachment(new Member(name, seat));
            conn.send("seat " + seat);
            if (seat > 0) tellOthers(room, seat, "joined " + seat);
        }
    }

    private static void refuse(WebSocket conn, String why) {
        conn.send(why);
        conn.close();
    }

    private static void tellOthers(Room room, int from, String text) {
        for (int s = 0; s < SEATS; s++) {
            if (s != from && room.seats[s] != null) room.seats[s].send(text);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Member member = conn.getAttachment();
        if (member == null) return;
        synchronized (rooms) {
            if (message.equals("ping")) conn.send("pong");
            else if (message.equals("lock")) rooms.get(member.room).locked = true;
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Member member = conn.getAttachment();
        if (member == null) return;
        ByteBuffer tagged = ByteBuffer.allocate(1 + message.remaining());
        tagged.put((byte) member.seat).put(message).flip();
        synchronized (rooms) {
            WebSocket[] seats = rooms.get(member.room).seats;
            for (int s = 0; s < SEATS; s++) {
                if (s != member.seat && seats[s] != null) seats[s].send(tagged.duplicate());
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = conn.getAttachment();
        if (member == null) return;
        synchronized (rooms) {
            Room room = rooms.get(member.room);
            room.seats[member.seat] = null;
            tellOthers(room, member.seat, "left " + member.seat);
            boolean empty = true;
            for (WebSocket seat : room.seats) empty &= seat == null;
            if (empty) rooms.remove(member.room);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("meeting point stand-in: " + ex);
        if (conn == null) started.countDown(); // the server itself failed, e.g. the port is taken
    }
}
