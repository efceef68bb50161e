/*
 * Checks WebSocketClient against two servers on the loopback address: the meeting-point relay,
 * which passes a large binary message host to guest and back, and a bare socket that answers the
 * upgrade with a 404. Both bind port 0, so the system picks a free port that the test reads back.
 * The relay puts the sender's seat byte in front of each message it forwards, and the test strips
 * that byte before comparing.
 */
package com.quaretra.questvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import meetingpoint.RelayServer;
import org.junit.Test;

public class WebSocketClientTest {

    @Test
    public void aMessageOver64KiBArrivesWholeBothWays() throws Exception {
        RelayServer relay = RelayServer.start(0);
        try {
            String room = "ws://127.0.0.1:" + relay.getPort() + "/group/NM0001?role=";
            WebSocketClient host = WebSocketClient.connect(room + "host", 5000);
            // Reading "seat 0" before the guest connects matters, because until the host holds
            // seat 0 the relay answers a guest with "nohost".
            assertEquals("seat 0", host.read().text());
            WebSocketClient guest = WebSocketClient.connect(room + "guest", 5000);
            assertEquals("seat 1", guest.read().text());
            // The relay sends the host "joined 1" only once the guest is seated, so this also
            // confirms the room has both members before data flows.
            assertEquals("joined 1", host.read().text());

            byte[] save = new byte[NetSession.MAX_SAVE];
            // A fixed seed gives the same payload on every run.
            new Random(1).nextBytes(save);
            host.sendBinary(save);
            byte[] got = guest.read().data;
            // The first byte is the sender's seat, 0 for the host, and the rest must equal the
            // bytes that were sent.
            assertEquals(0, got[0]);
            assertArrayEquals(save, Arrays.copyOfRange(got, 1, got.length));
            guest.sendBinary(save);
            got = host.read().data;
            assertEquals(1, got[0]);
            assertArrayEquals(save, Arrays.copyOfRange(got, 1, got.length));
            host.close();
            guest.close();
        } finally {
            relay.stop();
        }
    }

    @Test
    public void connectThrowsWhenTheServerDoesNotSwitchProtocols() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Consumes the upgrade request up to the blank line that ends its headers, so
                    // the 404 is written only after the whole request has arrived.
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write(
                            "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            IOException refused = assertThrows(IOException.class, () -> WebSocketClient.connect(
                    "ws://127.0.0.1:" + server.getLocalPort() + "/group/NM0001?role=host", 5000));
            // The refusal must carry the server's status code in its message.
            assertTrue(refused.getMessage().contains("404"));
        }
    }
}
