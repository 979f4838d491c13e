/*
 * Tests what HttpGet.download reports to its native callback, using a local HttpServer on the
 * loopback interface. The shadow replaces that callback with a recorder that writes into FINISHED
 * under the request id. Before each test, setUp fills LEVEL, registers a full-length handler and a
 * handler that breaks partway through the body, starts the server on a free port and launches the
 * game; tearDown stops the server afterwards. Downloads finish off the test thread, so tests await
 * the expected number of entries.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** HttpGet.download hands the bytes, or null on failure, to native under the request's id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpGetTest.ShadowHttpGet.class)
public class HttpGetTest {
    /**
     * setUp fills the array with i cast to byte, which wraps, so index 300 holds 44.
     */
    private static final byte[] LEVEL = new byte[3000];
    /**
     * A null result is stored as this empty array because ConcurrentHashMap rejects null values.
     */
    private static final byte[] NONE = new byte[0];
    static final Map<Integer, byte[]> FINISHED = new ConcurrentHashMap<>();
    private HttpServer server;

    /** The native side of the download. */
    @Implements(HttpGet.class)
    public static class ShadowHttpGet {
        @Implementation
        protected void onFileDownloadFinished(int id, byte[] data) {
            FINISHED.put(id, data == null ? NONE : data);
        }
    }

    @Before
    public void setUp() throws IOException {
        FINISHED.clear();
        for (int i = 0; i < LEVEL.length; i++) {
            LEVEL[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which the tests read back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/level.bin", exchange -> {
            exchange.sendResponseHeaders(200, LEVEL.length);
            exchange.getResponseBody().write(LEVEL);
            exchange.close();
        });
        server.createContext("/cut.bin", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked
            // Only the first 1000 of the 3000 bytes are sent before the failure, so the client
            // receives a truncated body.
            exchange.getResponseBody().write(LEVEL, 0, 1000);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped"); // closes it before the last chunk
        });
        server.start();
        GameTestSupport.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(int port, String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Test
    public void downloadHandsTheServedBytesToNative() {
        HttpGet.getInstance().download(7, url(server.getAddress().getPort(), "/level.bin"));
        GameTestSupport.await(() -> FINISHED.containsKey(7));
        assertArrayEquals(LEVEL, FINISHED.get(7));
        // Exactly one entry shows that the download reported only once.
        assertEquals(1, FINISHED.size());
    }

    @Test
    public void failedDownloadsAnswerNullUnderTheirOwnId() throws IOException {
        int closedPort;
        // The socket is bound to learn a free port and then closed, so nothing listens there and
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The five requests cover a null URL, a refused connection, a malformed URL, a 404 and a
        // truncated body.
        HttpGet.getInstance().download(3, null);
        HttpGet.getInstance().download(4, url(closedPort, "/level.bin"));
        HttpGet.getInstance().download(5, "no such scheme");
        HttpGet.getInstance().download(6, url(server.getAddress().getPort(), "/missing.bin"));
        HttpGet.getInstance().download(7, url(server.getAddress().getPort(), "/cut.bin"));
        // Each failure must produce its own callback, so the test waits for all five.
        GameTestSupport.await(() -> FINISHED.size() == 5);
        for (int id = 3; id <= 7; id++) {
            assertArrayEquals("id " + id, NONE, FINISHED.get(id));
        }
    }
}
