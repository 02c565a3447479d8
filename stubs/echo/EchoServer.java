// Stand-in for the application's WebSocket server, which is not part of this library: an echo server
// on Java-WebSocket that sends every text and binary message back to its sender and prints what it sees.
package echo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {

    public EchoServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    @Override
    public void onStart() {
        System.out.println("echo server listening on 127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + handshake.getResourceDescriptor());
        for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
            String name = it.next();
            System.out.println("  " + name + ": " + handshake.getFieldValue(name));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("text " + message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        System.out.println("binary " + message.remaining() + " bytes");
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    public static void main(String[] args) {
        new EchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8025).start();
    }
}
