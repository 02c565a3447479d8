package com.eltalio.ws;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.Opcode;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalio.ConnectionParameters;

import echo.EchoServer;

public class WebSocketClientTest {

    /** The echo server, noting what it sees: "open PATH X-Token", "close CODE REASON", "pong". */
    static class RecordingServer extends EchoServer {
        /**
         * Filled from the server's threads; the blocking queue hands the entries safely to the
         * test thread.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        /**
         * Released in onStart, so start() can wait until the server is listening before any client
         * connects.
         */
        final CountDownLatch started = new CountDownLatch(1);

        RecordingServer() {
            // Port 0 lets the system choose a free port, which getPort then reports.
            super(0);
        }

        @Override
        public void onStart() {
            super.onStart();
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            super.onOpen(conn, handshake);
            // With path /chat and an X-Token header of abc this adds "open /chat abc", the entry
            // connectSendsPathAndHeaders waits for.
            seen.add("open " + handshake.getResourceDescriptor() + " " + handshake.getFieldValue("X-Token"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            super.onClose(conn, code, reason, remote);
            seen.add("close " + code + " " + reason);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            seen.add("pong");
        }

        /** Waits on what the server sees until it sees the expected entry. */
        boolean saw(String expected) throws InterruptedException {
            // Each poll waits up to 10 seconds, and non-matching entries are discarded, so a later
            // call only sees newer ones. It returns false once a poll times out.
            for (String s; (s = seen.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (s.equals(expected)) return true;
            }
            return false;
        }

        WebSocket onlyConnection() {
            // Expects exactly one connected client; with none, next() throws
            // NoSuchElementException.
            return getConnections().iterator().next();
        }
    }

    /** Every callback as a string, binary messages as their bytes. */
    static class Recorder implements WebSocketListener {
        /**
         * Binary messages are stored as the byte array itself so tests can compare contents; every
         * other event is a string.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void onOpen() { events.add("open"); }
        public void onMessage(String text) { events.add("text " + text); }
        public void onMessage(byte[] data) { events.add(data); }
        public void onClose(int code, String reason) { events.add("close " + code + " " + reason); }
        public void onError(Exception e) { events.add("error " + e); }
        public void onPing(byte[] payload) { events.add("ping " + new String(payload, StandardCharsets.UTF_8)); }
        public void onPong(byte[] payload) { events.add("pong " + new String(payload, StandardCharsets.UTF_8)); }

        Object next() throws InterruptedException {
            // Fails the test instead of returning null when no callback arrives.
            Object e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback within 10 s", e);
            return e;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RecordingServer server;
    private final Recorder recorder = new Recorder();
    private WebSocketClient client;

    @Before
    public void startServer() throws Exception {
        server = start(new RecordingServer());
    }

    @After
    public void stop() throws Exception {
        // client stays null in tests that build their own clients, and those clients are not
        // closed here.
        if (client != null) client.close();
        server.stop(1000);
    }

    private static RecordingServer start(RecordingServer s) throws InterruptedException {
        s.start();
        assertTrue(s.started.await(10, TimeUnit.SECONDS));
        return s;
    }

    private void open(String path, String header) throws Exception {
        connect("ws://127.0.0.1:" + server.getPort() + path, header, false);
    }

    private void connect(String url, String header, boolean polling) throws Exception {
        client = new WebSocketClient(new ConnectionParameters(url, header), recorder);
        client.setPollingMode(polling);
        assertTrue(client.connect());
        // Each successful connect must deliver "open" as its first callback.
        assertEquals("open", recorder.next());
    }

    @Test
    public void connectSendsPathAndHeaders() throws Exception {
        open("/chat", "{\"X-Token\":\"abc\"}");
        assertTrue(client.isOpen());
        assertTrue(server.saw("open /chat abc"));
    }

    @Test
    public void secureConnectionEchoes() throws Exception {
        File store = new File(tmp.getRoot(), "echo.p12");
        // Creates a short-lived self-signed RSA key for CN=localhost in a temporary PKCS12 store,
        // using the running JDK's keytool.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "echo", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The plain server is stopped and a TLS server takes its place, so stop() shuts down this
        // one instead.
        server.stop(1000);
        server = new RecordingServer();
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        start(server);

        // A null header shows that connect works without extra headers.
        connect("wss://localhost:" + server.getPort() + "/", null, false);
        assertTrue(client.sendText("secure"));
        assertEquals("text secure", recorder.next());
    }

    @Test
    public void textEchoesSmallAndFragmented() throws Exception {
        open("/", "{}");
        // Builds a 40000-character message cycling a..z. Both echoes must come back whole, in send
        // order.
        char[] big = new char[40000];
        for (int i = 0; i < big.length; i++) big[i] = (char) ('a' + i % 26);
        assertTrue(client.sendText("hello"));
        assertTrue(client.sendText(new String(big)));
        assertEquals("text hello", recorder.next());
        assertEquals("text " + new String(big), recorder.next());
    }

    @Test
    public void binaryEchoes() throws Exception {
        open("/", null);
        byte[] data = new byte[100000];
        // (byte)(i*31) keeps the low 8 bits, so i=9 gives 279 -> 23. The 100000 bytes exceed what
        // a 16-bit length field can state.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        assertTrue(client.sendBinary(data));
        assertArrayEquals(data, (byte[]) recorder.next());
    }

    @Test
    public void serverFragmentsAreJoined() throws Exception {
        open("/", null);
        WebSocket conn = server.onlyConnection();
        // The first two frames have fin false, and the client must deliver one text callback only
        // when the final frame arrives.
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("one,".getBytes(StandardCharsets.UTF_8)), false);
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("two,".getBytes(StandardCharsets.UTF_8)), false);
        conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("three".getBytes(StandardCharsets.UTF_8)), true);
        assertEquals("text one,two,three", recorder.next());
    }

    @Test
    public void pollingModeEchoes() throws Exception {
        // The same echo as the default mode, with polling mode set before connect.
        connect("ws://127.0.0.1:" + server.getPort() + "/", null, true);
        assertTrue(client.sendText("polled"));
        assertEquals("text polled", recorder.next());
    }

    @Test
    public void pingsAreAnsweredBothWays() throws Exception {
        open("/", null);
        // The server answers with a pong that carries the same payload.
        client.sendPing("p1".getBytes(StandardCharsets.UTF_8));
        assertEquals("pong p1", recorder.next());
        server.onlyConnection().sendPing();
        // The server's ping has an empty payload, hence nothing after "ping ". saw("pong") then
        // confirms that the client replied.
        assertEquals("ping ", recorder.next());
        assertTrue(server.saw("pong"));
    }

    @Test
    public void clientCloseSendsCodeAndReason() throws Exception {
        open("/", null);
        assertTrue(client.sendText("hi"));
        assertEquals("text hi", recorder.next());
        client.close(4000, "bye");
        assertTrue(server.saw("close 4000 bye"));
        // Once the server has the close, the state must be 3 and sendText must return false rather
        // than throw.
        assertEquals(3, client.getState());
        assertFalse(client.sendText("late"));
        // Skips events until "close 1000 " arrives, since the listener reports code 1000 with an
        // empty reason although 4000 was sent. The same client object must then reconnect and echo
        // again.
        while (!"close 1000 ".equals(recorder.next())) { }
        assertTrue(client.connect());
        assertEquals("open", recorder.next());
        assertTrue(client.sendText("again"));
        assertEquals("text again", recorder.next());
    }

    @Test
    public void serverCloseEndsClosed() throws Exception {
        open("/", null);
        // A server-initiated close hands the server's code and reason to onClose.
        server.onlyConnection().close(4001, "server bye");
        assertEquals("close 4001 server bye", recorder.next());
        long end = System.currentTimeMillis() + 5000;
        while (client.getState() != 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(3, client.getState());
    }

    /** A plain socket peer on 127.0.0.1 that reads the upgrade request, then writes each piece with a pause. */
    private static int rawPeer(final byte[]... pieces) throws Exception {
        // Backlog 1 on loopback; port 0 picks a free port, which is returned to the caller.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (ServerSocket l = listener; Socket s = l.accept()) {
                InputStream in = s.getInputStream();
                // Counts consecutive CR and LF bytes and stops at four, the blank line that ends
                // the request headers; any other byte resets the count.
                for (int state = 0; state < 4; ) {
                    int b = in.read();
                    state = (b == '\r' || b == '\n') ? state + 1 : 0;
                }
                OutputStream out = s.getOutputStream();
                for (byte[] piece : pieces) {
                    out.write(piece);
                    out.flush();
                    // The 150 ms pause makes each piece likely to arrive in a separate client
                    // read.
                    Thread.sleep(150);
                }
                // Holds the socket open after the last piece so that the client sees no disconnect
                // during the test.
                Thread.sleep(2000);
            } catch (Exception e) {
                // the peer just goes away
            }
        });
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    @Test
    public void refusedConnectsAndCalls() throws Exception {
        int notFound = rawPeer("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // A 404 instead of 101 makes connect return false.
        assertFalse(new WebSocketClient(new ConnectionParameters("ws://127.0.0.1:" + notFound + "/", null), recorder).connect());

        int closedPort;
        // Binding and then closing a socket yields a port that very likely has no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        WebSocketClient nobody = new WebSocketClient(new ConnectionParameters("ws://127.0.0.1:" + closedPort + "/", null), recorder);
        assertFalse(nobody.connect());
        // Before a successful connect, sendText returns false, while sendPing throws
        // IllegalStateException.
        assertFalse(nobody.sendText("x"));
        try {
            nobody.sendPing(null);
            fail("ping before connect");
        } catch (IllegalStateException expected) {
        }
        try {
            // An http URL is rejected by the constructor with IllegalArgumentException, before any
            // network use.
            new WebSocketClient(new ConnectionParameters("http://x/", null), recorder);
            fail("http url");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void badHeaderStillConnectsAndBigPingIsRefused() throws Exception {
        // A header that isn't JSON does not stop the connection.
        open("/", "not json");
        try {
            // Control frame payloads are limited to 125 bytes, so 126 is the smallest refused
            // size.
            client.sendPing(new byte[126]);
            fail("126-byte ping");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void splitFrameIsJoinedAndOversizeFrameCloses() throws Exception {
        byte[] text = "split across three writes".getBytes(StandardCharsets.UTF_8);
        byte[] mask = {1, 2, 3, 4};
        byte[] frame = new byte[6 + text.length];
        // 0x81 is fin plus the text opcode. The next byte sets the mask bit and the 25-byte
        // length, so the client must unmask a masked frame.
        frame[0] = (byte) 0x81;
        frame[1] = (byte) (0x80 | text.length);
        System.arraycopy(mask, 0, frame, 2, 4);
        for (int i = 0; i < text.length; i++) frame[6 + i] = (byte) (text[i] ^ mask[i % 4]);
        byte[] upgrade = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        // Cuts the 31-byte frame at offsets 3 and 12, splitting both the mask and the payload, so
        // the client must wait for more bytes before decoding.
        int port = rawPeer(upgrade,
                Arrays.copyOfRange(frame, 0, 3), Arrays.copyOfRange(frame, 3, 12), Arrays.copyOfRange(frame, 12, frame.length));
        connect("ws://127.0.0.1:" + port + "/", null, false);
        assertEquals("text split across three writes", recorder.next());
        client.close();
        assertEquals("close 1000 ", recorder.next());

        // Length code 127 selects an 8-byte length, and 0x04*65536 + 0x93E0 (37856) gives the
        // size. No payload follows; the next piece, 0x8A with length 0, is an empty pong.
        byte[] oversize = {(byte) 0x82, 127, 0, 0, 0, 0, 0, 4, (byte) 0x93, (byte) 0xE0}; // 300000 bytes declared
        port = rawPeer(upgrade, oversize, new byte[] {(byte) 0x8A, 0});
        connect("ws://127.0.0.1:" + port + "/", null, false);
        // The declared size is refused without waiting for its payload. onError gets an
        // IOException, then onClose reports 1000, and the state ends at 3.
        assertTrue(((String) recorder.next()).startsWith("error java.io.IOException"));
        assertEquals("close 1000 ", recorder.next());
        assertEquals(3, client.getState());
    }
}
