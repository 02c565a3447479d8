package com.eltalio.ws;

import com.eltalio.ConnectionParameters;
import com.eltalio.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

// WebSocket 客户端
public class WebSocketClient {

    /**
     * Opcode values from the WebSocket protocol (RFC 6455); only the low four bits of a frame's
     * first byte hold them, on both the read and the write path.
     */
    private static final byte OPCODE_CONTINUATION = 0x0;
    private static final byte OPCODE_TEXT = 0x1;
    private static final byte OPCODE_BINARY = 0x2;
    private static final byte OPCODE_CLOSE = 0x8;
    private static final byte OPCODE_PING = 0x9;
    private static final byte OPCODE_PONG = 0xA;
    
    /**
     * State starts as CLOSED; connect() moves it to CONNECTING and then OPEN, handleCloseFrame
     * sets CLOSING, and close(int, String) ends in CLOSED.
     */
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_OPEN = 1;
    private static final int STATE_CLOSING = 2;
    private static final int STATE_CLOSED = 3;
    
    /**
     * POLL_TIMEOUT is the sleep in milliseconds when the polling loop finds no bytes; BUFFER_SIZE
     * caps each socket read.
     */
    private static final int POLL_TIMEOUT = 100;
    /**
     * Outgoing payloads longer than this are split; for example, 40000 bytes go out as 16384,
     * 16384 and 7232.
     */
    private static final int MAX_FRAME_SIZE = 16384;
    private static final int BUFFER_SIZE = 2048;
    
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    
    /**
     * Both read loops and writeLoop keep running only while running is true, state is OPEN and
     * interrupted is false; close sets the first two flags before anything else.
     */
    private int state = STATE_CLOSED;
    /**
     * Prefix handed to Connector.open, chosen by parseUrl from the URL scheme.
     */
    private String gcfProtocol;
    private String url;
    private String host;
    private int port;
    private String path;
    private WebSocketListener listener;
    private Random random;
    
    private Thread readerThread;
    private Thread writerThread;
    private boolean running = false;
    private boolean usePolling = false;
    /**
     * Holds the message being rebuilt from a non-final TEXT or BINARY frame and the continuation
     * frames that follow it; it is only read or changed under frameLock.
     */
    private FragmentedMessage activeFragment = null; // 用于跟踪当前正在重组的分片消息

    
    private boolean interrupted = false;
    
    /**
     * FIFO of OutgoingFrame objects; any thread may add through queueFrame, and only writeLoop
     * removes, from index 0.
     */
    private final Vector sendQueue = new Vector();
    private final Object sendLock = new Object();
    
    /**
     * These four fields describe a frame whose header has been parsed but whose payload has not
     * fully arrived. framePayloadBuffer is sized to the full payload, and receivedPayloadLength
     * counts the bytes copied into it. They are reset when the frame completes, on a parse error
     * and in cleanup.
     */
    private WebSocketFrame incompleteFrame = null; // 当前未完成的帧
    private int expectedPayloadLength = 0;         // 期望的payload总长度
    private int receivedPayloadLength = 0;         // 已接收的payload长度
    private byte[] framePayloadBuffer = null;      // 用于累积payload的缓冲区

    /**
     * Stays null when the URL constructor is used; performHandshake then adds no extra headers.
     */
    private ConnectionParameters param;
    
    private final Object frameLock = new Object();
    
    // 读取缓冲区 - 用于累积TCP分包的数据
    private final CircularBuffer readBuffer = new CircularBuffer(4096);

    /**
     * The delegated constructor parses the URL before param is assigned, so a bad scheme throws
     * before anything is stored; polling is off in this path.
     */
    public WebSocketClient(ConnectionParameters param, WebSocketListener listener) {
    	this(param.getUrl(), listener, false);
    	this.param = param;
    }
    
    public WebSocketClient(String url, WebSocketListener listener, boolean usePolling) {
        this.url = url;
        this.listener = listener;
        this.usePolling = usePolling;
        this.random = new SecureRandom();
        parseUrl(url);
    }
    

    private void parseUrl(String url) {
        if (url.startsWith("ws://")) {
            url = url.substring(5);
            gcfProtocol = "socket://";
        } else if (url.startsWith("wss://")) {
            url = url.substring(6);
            gcfProtocol = "ssl://";
        } else {
            throw new IllegalArgumentException("unsupport protocol");
        }
        
        // The first '/' after the scheme ends the host and port part; everything from it on, query
        // included, is sent as the request path.
        int slashIndex = url.indexOf('/');
        String hostPort;
        
        if (slashIndex != -1) {
            hostPort = url.substring(0, slashIndex);
            path = url.substring(slashIndex);
        } else {
            hostPort = url;
            path = "/";
        }
        
        // The first ':' separates host from port; without one, the port follows the scheme.
        int colonIndex = hostPort.indexOf(':');
        if (colonIndex != -1) {
            host = hostPort.substring(0, colonIndex);
            port = Integer.parseInt(hostPort.substring(colonIndex + 1));
        } else {
            host = hostPort;
            if(gcfProtocol.equals("ssl://"))
            	port = 443;
            else
            	port = 80;
        }
    }
    

    /**
     * Allowed only from CLOSED; any other state throws IllegalStateException. Failures during open
     * or handshake, including IOExceptions, are caught, cleaned up and reported as false. onOpen
     * runs on the calling thread after the reader thread has started, so frame callbacks may
     * already be arriving while it runs.
     */
    public synchronized boolean connect() throws IOException {
        if (state != STATE_CLOSED) {
            throw new IllegalStateException("WebSocket is already connected or connecting");
        }
        
        state = STATE_CONNECTING;
        
        try {
        	if(Logger.isDebug())
            Logger.debug("ws url=" + gcfProtocol + host + ":" + port);
            socket = (SocketConnection) Connector.open(gcfProtocol + host + ":" + port);
            inputStream = socket.openInputStream();
            outputStream = socket.openOutputStream();
            
            if (!performHandshake()) {
                state = STATE_CLOSED;
                cleanup();
                return false;
            }
            
            // State and running must be set before the threads start, or both loops would fail
            // their conditions and exit at once.
            state = STATE_OPEN;
            running = true;
            interrupted = false;
            
            // usePolling is read when this thread begins running, and both loops call close() when
            // they end.
            readerThread = new Thread(new Runnable() {
                public void run() {
                    if (usePolling) {
                        pollingReadLoop();
                    } else {
                        blockingReadLoop();
                    }
                }
            }, "WebSocket-Reader");
            readerThread.start();
            
            writerThread = new Thread(new Runnable() {
                public void run() {
                    writeLoop();
                }
            }, "WebSocket-Writer");
            writerThread.start();
            
            if (listener != null) {
                listener.onOpen();
            }
            
            return true;
            
        } catch (Exception e) {
        	if(Logger.isInfo())
            Logger.info("ws conn " + host + " failed for " + e);
            e.printStackTrace();
            state = STATE_CLOSED;
            cleanup();
            return false;
        }
    }
    

    /**
     * nextInt(256) yields 0..255, which the cast maps onto the full signed byte range.
     */
    private void fillRandomBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) random.nextInt(256);
        }
    }
    

    /**
     * Sends the upgrade request with a fresh Base64-encoded 16-byte key and any extra headers,
     * then reads the reply up to its blank line. Success requires the status prefix and both
     * upgrade headers. A false return makes connect() clean up and report failure.
     */
    private boolean performHandshake() throws IOException {
        // 生成WebSocket密钥
        byte[] keyBytes = new byte[16];
        fillRandomBytes(keyBytes);
        String key = Base64.encode(keyBytes);
        
        // 构建HTTP升级请求
        StringBuffer request = new StringBuffer();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(":").append(port).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");

       // The header string is parsed as a JSON object, and each member becomes a request line; for
       // example, {"X-Token":"abc"} adds "X-Token: abc". Malformed JSON is printed and skipped,
       // and the request is still sent.
       String header = param != null ? param.getHeader() : null;
	   if(header != null && header.length() > 0) {
            try {
                JSONObject o = new JSONObject(header);
                JSONArray keys = o.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    String k = (String) keys.get(i);
                    Object v = o.get(k);
                    // key: value
                    request.append(k).append(": ").append(String.valueOf(v)).append("\r\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
	   }

        // The empty line ends the HTTP header block.
        request.append("\r\n");
        if(Logger.isDebug())
        	Logger.debug("ws client: shake request=" + request.toString());

        // 发送握手请求
        outputStream.write(request.toString().getBytes());
        outputStream.flush();
        
        // 读取握手响应
        String response = readHttpResponse();
        if(Logger.isDebug())
		    Logger.debug("ws client: shake response=" + response);

        // The match is exact on this prefix, so any status other than 101, or another HTTP version
        // string, fails the handshake.
        if (!response.startsWith("HTTP/1.1 101")) {
            if(Logger.isInfo())
            Logger.info("ws client: handshake failed: " + response);
            return false;
        }
        
        // 检查升级头
        String lowerResponse = response.toLowerCase();
        if (lowerResponse.indexOf("upgrade: websocket") == -1 ||
            lowerResponse.indexOf("connection: upgrade") == -1) {
            if(Logger.isInfo())
            Logger.info("ws client: invalid handshake response");
            return false;
        }
        
        // 不验证Sec-WebSocket-Accept
        return true;
    }
    

    /**
     * Reads one byte at a time so that no frame bytes after the headers are consumed here;
     * readBuffer is not filled by this method. A '\r' leaves the newline count alone, so
     * "\r\n\r\n" reaches two and stops. Each byte is appended as a char, and end of stream returns
     * whatever was read.
     */
    private String readHttpResponse() throws IOException {
        StringBuffer response = new StringBuffer();
        int b;
        int consecutiveNewlines = 0;
        boolean inHeader = true;
        
        while (inHeader && (b = inputStream.read()) != -1) {
            response.append((char) b);
            
            if (b == '\n') {
                consecutiveNewlines++;
                if (consecutiveNewlines == 2) {
                    inHeader = false;
                }
            } else if (b != '\r') {
                consecutiveNewlines = 0;
            }
        }
        
        return response.toString();
    }
    

    /**
     * Returns false unless OPEN. true means the frames were queued, not that they were written.
     * The UTF-8 byte length, not the character count, decides whether the message is split.
     */
    public boolean sendText(String message) throws IOException {
        if (state != STATE_OPEN) {
            return false;
        }

        if(Logger.isDebug())
        	Logger.debug("ws client: send msg=" + message);
        byte[] data = message.getBytes("UTF-8");
        if (data.length <= MAX_FRAME_SIZE) {
            queueFrame(new OutgoingFrame(OPCODE_TEXT, data, true));
        } else {
            sendFragmentedMessage(OPCODE_TEXT, data);
        }
        return true;
    }


    /**
     * Same rules as sendText, with the bytes sent as given.
     */
    public boolean sendBinary(byte[] data) throws IOException {
        if (state != STATE_OPEN) {
            return false;
        }
        
        if (data.length <= MAX_FRAME_SIZE) {
            queueFrame(new OutgoingFrame(OPCODE_BINARY, data, true));
        } else {
            sendFragmentedMessage(OPCODE_BINARY, data);
        }
        return true;
    }
    

    /**
     * Cuts data into MAX_FRAME_SIZE chunks: the first carries the real opcode, the others
     * CONTINUATION, and only the last has fin set. For example, 20000 bytes give TEXT 16384 with
     * fin=false, then CONTINUATION 3616 with fin=true. Each chunk is a copy, so the caller's array
     * is not held.
     */
    private void sendFragmentedMessage(byte opcode, byte[] data) {
        int offset = 0;
        boolean first = true;
        
        while (offset < data.length) {
            int chunkSize = Math.min(MAX_FRAME_SIZE, data.length - offset);
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(data, offset, chunk, 0, chunkSize);
            
            byte frameOpcode = first ? opcode : OPCODE_CONTINUATION;
            // fin is true once this chunk reaches the end of data.
            boolean fin = (offset + chunkSize >= data.length);
            
            queueFrame(new OutgoingFrame(frameOpcode, chunk, fin));
            
            offset += chunkSize;
            first = false;
        }
    }
    

    /**
     * Unlike sendPong, this throws when not open. Null becomes an empty payload, and payloads over
     * 125 bytes are rejected, the protocol's limit for control frames.
     */
    public void sendPing(byte[] data) throws IOException {
        if (state != STATE_OPEN) {
            throw new IllegalStateException("WebSocket is not open");
        }
        
        if (data == null) {
            data = new byte[0];
        }
        
        if (data.length > 125) {
            throw new IllegalArgumentException("Ping payload too large");
        }
        
        queueFrame(new OutgoingFrame(OPCODE_PING, data, true));
    }
    

    /**
     * Drops the pong silently unless OPEN. handleFrame calls this to echo a ping's payload.
     */
    public void sendPong(byte[] data) {
        if (state == STATE_OPEN) {
            if (data == null) {
                data = new byte[0];
            }
            queueFrame(new OutgoingFrame(OPCODE_PONG, data, true));
        }
    }
    

    /**
     * notify wakes writeLoop if it is waiting on sendLock for an empty queue.
     */
    private void queueFrame(OutgoingFrame frame) {
        synchronized (sendLock) {
            sendQueue.addElement(frame);
            sendLock.notify();
        }
    }
    

    /**
     * Avoids blocking reads by checking available() first and sleeping POLL_TIMEOUT ms when
     * nothing is there. An IOException ends the loop and is reported only while running is true.
     * Other exceptions are logged and the loop goes on. However the loop ends, the finally block
     * reports onClose(1000, "") and calls close().
     */
    private void pollingReadLoop() {
        byte[] buffer = new byte[BUFFER_SIZE];
        if(Logger.isDebug())
        Logger.debug("ws client: pollingReadLoop start");
        
        try {
            while (running && state == STATE_OPEN && !interrupted) {
                try {
                    int available = inputStream.available();
                    if(Logger.isTrace())
                    Logger.trace("ws client: pollread input steam avaliable="+available);
                    if (available > 0) {
                        // Reads at most what is available and at most BUFFER_SIZE, so read does
                        // not wait for more bytes.
                        int toRead = Math.min(available, buffer.length);
                        int bytesRead = inputStream.read(buffer, 0, toRead);

                        if(Logger.isDebug())
                        Logger.debug("ws client: pollread bytes "+ bytesRead);
                        if (bytesRead > 0) {
                            // Bytes are added first and then parsed, since one read may hold part
                            // of a frame or several frames.
                            readBuffer.write(buffer, 0, bytesRead);
                            processBufferedData();
                        }
                    } else {
                        try {
                            Thread.sleep(POLL_TIMEOUT);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    
                } catch (IOException e) {
                    if(Logger.isDebug())
                    Logger.debug("ws client: pollread end for io "+e);
                    if (running) {
                        notifyError(e);
                    }
                    break;
                } catch (Exception ee) {
                    if(Logger.isDebug())
                    Logger.debug("ws client: pollread end for "+ee);
                }
            }
            
        } finally {
            if (listener != null) {
                listener.onClose(1000, "");
            }
            close();
        }
    }

    

    /**
     * Blocks in read. An end of stream (-1) ends the loop quietly. When close() runs on another
     * thread, cleanup closes the stream and read throws; running is already false then, so no
     * error is reported. As in the polling loop, other exceptions are logged and skipped, and the
     * finally block reports onClose(1000, "") and closes.
     */
    private void blockingReadLoop() {
        byte[] buffer = new byte[BUFFER_SIZE];
        if(Logger.isDebug())
        Logger.debug("ws client: blockingReadLoop start");
        
        try {
            while (running && state == STATE_OPEN && !interrupted) {
                try {
                    int bytesRead = inputStream.read(buffer);
                    if(Logger.isDebug())
                    Logger.debug("ws client: blockread bytes "+bytesRead);

                    
                    if (bytesRead == -1) {
                        break;
                    }
                    
                    if (bytesRead > 0) {
                        readBuffer.write(buffer, 0, bytesRead);
                        processBufferedData();
                    }
                    
                } catch (IOException e) {
                    if(Logger.isDebug())
                    Logger.debug("ws client: blockread end for io "+e);
                    if (running) {
                        notifyError(e);
                    }
                    break;
                } catch (Exception ee) {
                    if(Logger.isDebug())
                    Logger.debug("ws client: blockread end for "+ee);
                }
            }
            
        } finally {
            if (listener != null) {
                listener.onClose(1000, "");
            }
            close();
        }
    }


    /**
     * Returns the next whole frame from readBuffer, or null when more bytes are needed. While a
     * partial frame is pending, control passes to continueReadingIncompleteFrame. A header cut
     * short rewinds readBuffer to startPos, so the next call parses it again from its first byte.
     * Any error rewinds as well and is rethrown as IOException.
     */
    private WebSocketFrame tryReadFrame() throws IOException {
        if (incompleteFrame != null) {
            return continueReadingIncompleteFrame();
        }

        // 检查有足够数据解析WebSocket帧头
        if (readBuffer.available() < 2) {
            return null;
        }
        
        // 记录当前读取位置，支持回退
        int startPos = readBuffer.getReadPosition();

        try {
            // 解析帧头
            int firstByte = readBuffer.read();
            // For example, first byte 0x81 gives fin=true and opcode TEXT, and 0x02 gives a
            // non-final BINARY frame.
            boolean fin = (firstByte & 0x80) != 0;
            byte opcode = (byte)(firstByte & 0x0F);
            
            int secondByte = readBuffer.read();
            boolean masked = (secondByte & 0x80) != 0;
            // The low seven bits hold the length itself up to 125, or mark a 2-byte (126) or
            // 8-byte (127) extended length; for example, 0x7E 0x01 0x00 means 256.
            int payloadLength = secondByte & 0x7F;

            // 解析扩展长度
            if (payloadLength == 126) {
                if (readBuffer.available() < 2) {
                    readBuffer.setReadPosition(startPos); // 回退
                    return null;
                }
                int b1 = readBuffer.read() & 0xFF;
                int b2 = readBuffer.read() & 0xFF;
                payloadLength = (b1 << 8) | b2;
            } else if (payloadLength == 127) {
                if (readBuffer.available() < 8) {
                    readBuffer.setReadPosition(startPos); // 回退
                    return null;
                }
                // 跳过高4个字节
                readBuffer.read(); readBuffer.read(); readBuffer.read(); readBuffer.read();
                // Only the low four bytes are combined, so a value with its top bit set comes out
                // negative and is caught by the range check below.
                int b1 = readBuffer.read() & 0xFF;
                int b2 = readBuffer.read() & 0xFF;
                int b3 = readBuffer.read() & 0xFF;
                int b4 = readBuffer.read() & 0xFF;
                payloadLength = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
            }

            if(Logger.isDebug())
            Logger.debug("ws client: read frame header: fin=" + fin + " opcode=" + opcode +
                    " masked=" + masked + " length=" + payloadLength);
            
            // 检查payload长度是否合理
            if (payloadLength < 0 || payloadLength > 256 * 1024) {
                throw new IOException("ws client: read frame invalid payload length=" + payloadLength);
            }
            
            // 解析掩码密钥
            byte[] mask = null;
            // A mask bit set by the peer is honoured; its four key bytes follow the length.
            if (masked) {
                if (readBuffer.available() < 4) {
                    readBuffer.setReadPosition(startPos); // 回退
                    return null;
                }
                mask = new byte[4];
                for (int i = 0; i < 4; i++) {
                    mask[i] = (byte)readBuffer.read();
                }
            }
            
            // 检查payload数据是否完整
            int availablePayload = readBuffer.available();
            if (availablePayload < payloadLength) {
                if(Logger.isDebug())
                Logger.debug("ws client: read frame incomplete frame (" + availablePayload + "/" + payloadLength + ")");

                // 保存不完整帧的状态
                incompleteFrame = new WebSocketFrame(fin, opcode, null);
                expectedPayloadLength = payloadLength;
                receivedPayloadLength = 0;
                framePayloadBuffer = new byte[payloadLength];

                // 读取已有的payload数据
                for (int i = 0; i < availablePayload; i++) {
                    framePayloadBuffer[receivedPayloadLength++] = (byte)readBuffer.read();
                }

                // 应用掩码（如果已知）
                if (masked && mask != null) {
                    for (int i = 0; i < receivedPayloadLength; i++) {
                        framePayloadBuffer[i] ^= mask[i % 4];
                    }
                }

                // 保存掩码密钥供后续使用
                incompleteFrame.maskKey = mask;

                return null; // 返回null表示帧不完整
            }
            
            // 读取完整的payload数据
            byte[] payload = new byte[payloadLength];
            for (int i = 0; i < payloadLength; i++) {
                payload[i] = (byte)readBuffer.read();
            }
            
            // 应用掩码
            if (masked && mask != null) {
                for (int i = 0; i < payloadLength; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            
            if(Logger.isDebug())
            Logger.debug("ws client: read parse complete frame FIN=" + fin + ", Opcode=" + opcode + ", Length=" + payloadLength);
            return new WebSocketFrame(fin, opcode, payload);

        } catch (Exception e) {
            // 出错时回退读取位置
            readBuffer.setReadPosition(startPos);
            if(Logger.isInfo())
            Logger.info("ws client: read frame parsing error: " + e.getMessage());
            e.printStackTrace();
            throw new IOException("ws client: read frame parsing failed: " + e.getMessage());
        }
    }

    /**
     * Copies min(remaining, available) bytes into the saved buffer. For example, with 5000
     * expected, 2048 already received and 3000 now buffered, it reads 2952 and completes the
     * frame, leaving 48 bytes for the next frame. The buffer itself becomes the frame's payload,
     * and the fields are cleared so it is not reused.
     */
    private WebSocketFrame continueReadingIncompleteFrame() throws IOException {
        int remainingBytes = expectedPayloadLength - receivedPayloadLength;
        int availableBytes = readBuffer.available();

        if (availableBytes == 0) {
            return null; // 没有新数据，继续等待
        }

        int bytesToRead = Math.min(remainingBytes, availableBytes);
        if(Logger.isDebug())
        Logger.debug("ws client: read continuing incomplete frame: need " + remainingBytes +
                ", available " + availableBytes + ", reading " + bytesToRead);

        // 读取更多payload数据
        for (int i = 0; i < bytesToRead; i++) {
            framePayloadBuffer[receivedPayloadLength++] = (byte)readBuffer.read();
        }

        // 对新读取的数据应用掩码
        if (incompleteFrame.maskKey != null) {
            // The index counts from the start of the payload, not from this chunk, so the mask
            // stays aligned across chunks.
            for (int i = receivedPayloadLength - bytesToRead; i < receivedPayloadLength; i++) {
                framePayloadBuffer[i] ^= incompleteFrame.maskKey[i % 4];
            }
        }

        // 检查是否完成
        if (receivedPayloadLength >= expectedPayloadLength) {
            if(Logger.isDebug())
            Logger.debug("ws client: read incomplete frame completed: total length " + receivedPayloadLength);

            // 创建完整的帧
            WebSocketFrame completeFrame = new WebSocketFrame(
                    incompleteFrame.fin, incompleteFrame.opcode, framePayloadBuffer);

            // 重置状态
            incompleteFrame = null;
            expectedPayloadLength = 0;
            receivedPayloadLength = 0;
            framePayloadBuffer = null;

            return completeFrame;
        }

        return null; // 帧仍不完整
    }

    /**
     * Runs on the reader thread for each complete frame, in arrival order. Pings are answered with
     * a pong carrying the same payload before the listener is told. Unknown opcodes are logged and
     * dropped. Exceptions from handlers or listener callbacks go to notifyError and do not close
     * the connection.
     */
    private void handleFrame(WebSocketFrame frame) {
        if(Logger.isTrace())
        Logger.trace("ws client: handle frame fin=" + frame.fin + " opcode=" + frame.opcode + " length=" + frame.payload.length);
        try {
            switch (frame.opcode) {
                case OPCODE_CONTINUATION:
                    handleContinuationFrame(frame);
                    break;
                    
                case OPCODE_TEXT:
                case OPCODE_BINARY:
                    handleDataFrame(frame);
                    break;
                    
                case OPCODE_CLOSE:
                    if(Logger.isDebug())
                    Logger.debug("ws client: handle frame recv CLOSE");
                    handleCloseFrame(frame);
                    break;
                    
                case OPCODE_PING:
                    if(Logger.isDebug())
                    Logger.debug("ws client: handle frame recv PING");
                    sendPong(frame.payload);
                    if (listener != null) {
                        listener.onPing(frame.payload);
                    }
                    break;
                    
                case OPCODE_PONG:
                    if(Logger.isDebug())
                    Logger.debug("ws client: handle frame recv PONG");
                    if (listener != null) {
                        listener.onPong(frame.payload);
                    }
                    break;

                default:
                    if(Logger.isDebug())
                    Logger.debug("ws client: handle frame recv unknown opcode " +frame.opcode );
                    break;
                
            }
            
        } catch (Exception e) {
            notifyError(e);
        }
    }
    

    /**
     * A final frame is delivered at once, and any half-built fragment is thrown away. A non-final
     * frame starts a new FragmentedMessage, replacing any earlier one. Control frames never reach
     * here, so they can arrive between fragments without disturbing them.
     */
    private void handleDataFrame(WebSocketFrame frame) throws IOException {
        synchronized (frameLock) {
            if (frame.fin) {
                // 完整帧
                if(activeFragment!=null)
                {
                    if(Logger.isInfo())
                    Logger.info("ws client: handle data frame complete frame while fragment active!!!");
                    activeFragment.clear();
                    activeFragment = null;
                }
                processCompleteMessage(frame.opcode, frame.payload);
            } else {
                // 分片帧，开始新的消息重组
                if(activeFragment!=null)
                {
                    if(Logger.isDebug())
                    Logger.debug("ws client: handle data frame start new fragment while previous active");
                    activeFragment.clear();
                }
                activeFragment = new FragmentedMessage(frame.opcode);
                activeFragment.append(frame.payload);
            }
        }
    }
    

    /**
     * A continuation with no message in progress is ignored. On the final piece, the message is
     * delivered with the opcode of its first frame, then released.
     */
    private void handleContinuationFrame(WebSocketFrame frame) throws IOException {
        synchronized (frameLock) {
            if (activeFragment == null) {
                if(Logger.isDebug())
                Logger.debug("ws client: handle continue frame, ignore unexpected continuation frame");
                return;
            }

            // 添加到分片消息
            activeFragment.append(frame.payload);

            // 如果是最后一个分片帧，处理完整消息
            if (frame.fin) {
                processCompleteMessage(activeFragment.getType(), activeFragment.getData());
                activeFragment.clear();
                activeFragment = null;
            }
        }
    }

    /**
     * TEXT payloads are decoded as UTF-8 and BINARY ones are passed on unchanged; any other type
     * produces no callback. The encoding failure becomes an IOException, which handleFrame reports
     * through notifyError.
     */
    private void processCompleteMessage(byte type, byte[] data) throws IOException {
        try {
            if (type == OPCODE_TEXT) {
                String message = new String(data, "UTF-8");
                if (listener != null) {
                    listener.onMessage(message);
                }
                if(Logger.isDebug())
                Logger.debug("ws client: recv complete text message: length=" + message.length());
            } else if (type == OPCODE_BINARY) {
                if (listener != null) {
                    listener.onMessage(data);
                }
                if(Logger.isDebug())
                Logger.debug("ws client: recv complete binary message: length=" + data.length);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IOException("UTF-8 encoding not supported");
        }
    }
    
    /**
     * Drains every complete frame now held in readBuffer, stopping at the first null. A parse
     * failure, such as an out-of-range length, clears the partial-frame state, reports the error
     * and closes with code 1002, the protocol's code for a protocol error.
     */
    private void processBufferedData() {
        try {
            while (true) {
                WebSocketFrame frame = tryReadFrame();
                if (frame == null) {
                    break; // 没有更多完整帧
                }
                handleFrame(frame);
            }

            // 如果还有未完成的帧，记录日志
            if (incompleteFrame != null) {
                if(Logger.isDebug())
                Logger.debug("ws client: waiting for more data for incomplete frame: " +
                        receivedPayloadLength + "/" + expectedPayloadLength);
            }

        } catch (IOException e) {
            // 发生错误时清理未完成的帧状态
            incompleteFrame = null;
            expectedPayloadLength = 0;
            receivedPayloadLength = 0;
            framePayloadBuffer = null;
            notifyError(e);
            close(1002, "");
        }
    }

    /**
     * The close code is the first two payload bytes, big-endian; for example, 0x03 0xE8 gives
     * 1000. Any further bytes are the UTF-8 reason, and an empty payload keeps 1000.
     */
    private void handleCloseFrame(WebSocketFrame frame) throws IOException {
        int closeCode = 1000;
        String closeReason = "";
        
        if (frame.payload.length >= 2) {
            closeCode = ((frame.payload[0] & 0xFF) << 8) | (frame.payload[1] & 0xFF);
            if (frame.payload.length > 2) {
                closeReason = new String(frame.payload, 2, frame.payload.length - 2, "UTF-8");
            }
        }
        
        // Setting CLOSING first makes close(int, String) skip queuing its own close frame, which
        // it only does in OPEN, and go straight to cleanup.
        state = STATE_CLOSING;
        
        if (listener != null) {
            listener.onClose(closeCode, closeReason);
        }
        
        close();
    }
    

    /**
     * Waits on sendLock with a 1 s timeout, so the flags are checked again even without a notify.
     * Frames are taken under the lock but written outside it, so queueFrame never waits on a
     * socket write. On exit, queued frames are dropped and close() is called.
     */
    private void writeLoop() {
        try {
            while (running && state == STATE_OPEN && !interrupted) {
                OutgoingFrame frame = null;
                
                synchronized (sendLock) {
                    while (sendQueue.isEmpty() && running && !interrupted) {
                        try {
                            sendLock.wait(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    
                    if (!sendQueue.isEmpty()) {
                        frame = (OutgoingFrame) sendQueue.elementAt(0);
                        sendQueue.removeElementAt(0);
                    }
                }
                
                if (frame != null) {
                    try {
                        sendFrameInternal(frame);
                    } catch (IOException e) {
                        if (running) {
                            notifyError(e);
                        }
                        break;
                    }
                }
            }
            
        } finally {
            synchronized (sendLock) {
                sendQueue.removeAllElements();
            }
            close();
        }
    }
    

    /**
     * Builds the frame in memory. Every frame from this client is masked with a new random 4-byte
     * key. Lengths under 126 fit in the second byte; under 65536 they use 126 plus two bytes;
     * larger ones use 127 plus eight bytes with the top four zero. For example, 300 bytes give
     * 0xFE 0x01 0x2C.
     */
    private void sendFrameInternal(OutgoingFrame frame) throws IOException {
        ByteArrayOutputStream frameData = new ByteArrayOutputStream();
        
        // 构建第一个字节
        int firstByte = frame.opcode & 0x0F;
        // For example, a final TEXT frame starts with 0x81.
        if (frame.fin) {
            firstByte |= 0x80;
        }
        frameData.write(firstByte);
        
        // 构建长度字段
        int payloadLength = frame.payload.length;
        if (payloadLength < 126) {
            frameData.write(0x80 | payloadLength); // 设置掩码位
        } else if (payloadLength < 65536) {
            frameData.write(0x80 | 126);
            frameData.write((payloadLength >> 8) & 0xFF);
            frameData.write(payloadLength & 0xFF);
        } else {
            frameData.write(0x80 | 127);
            frameData.write(0); frameData.write(0); frameData.write(0); frameData.write(0);
            frameData.write((payloadLength >> 24) & 0xFF);
            frameData.write((payloadLength >> 16) & 0xFF);
            frameData.write((payloadLength >> 8) & 0xFF);
            frameData.write(payloadLength & 0xFF);
        }
        
        // 生成掩码密钥
        byte[] mask = new byte[4];
        fillRandomBytes(mask);
        frameData.write(mask);
        
        // 添加掩码后的payload
        for (int i = 0; i < frame.payload.length; i++) {
            frameData.write(frame.payload[i] ^ mask[i % 4]);
        }
        
        // 发送数据
        synchronized (outputStream) {
            byte[] data = frameData.toByteArray();
            if(Logger.isDebug())
            Logger.debug("ws client: sendFrameInternal bytes "+data.length);
            outputStream.write(data);
            outputStream.flush();
        }
    }
    
    /**
     * Logs and forwards to the listener only; state and threads are left as they are.
     */
    private void notifyError(Exception e) {
    	if(Logger.isDebug())
        Logger.debug("ws client: err exception="+e);
    	if(Logger.isInfo())
        e.printStackTrace();
        if (listener != null) {
            listener.onError(e);
        }
    }
    

    /**
     * Closes with 1000, normal closure, and always returns true.
     */
    public synchronized boolean close() {
        if(Logger.isDebug())
        Logger.debug("ws client: close() enter");
        close(1000, "");
        return true;
    }
    

    /**
     * Synchronized with connect. Once CLOSED, later calls return at once, so the read loop,
     * writeLoop and the user may all call it. running and interrupted are cleared first so all
     * loops stop at their next check. A close frame is queued only from OPEN.
     */
    public synchronized void close(int code, String reason) {
        if(Logger.isDebug())
        Logger.debug("ws client: close(int,str) enter");
        if (state == STATE_CLOSED) {
            return;
        }
        
        running = false;
        interrupted = true;
        
        if (state == STATE_OPEN) {
            try {
                ByteArrayOutputStream closePayload = new ByteArrayOutputStream();
                // The code goes out big-endian; for example, 1002 gives 0x03 0xEA.
                closePayload.write((code >> 8) & 0xFF);
                closePayload.write(code & 0xFF);
                if (reason != null && reason.length() > 0) {
                    closePayload.write(reason.getBytes("UTF-8"));
                }
                
                queueFrame(new OutgoingFrame(OPCODE_CLOSE, closePayload.toByteArray(), true));
                
                // The pause gives a writer already waiting in writeLoop time to take and send the
                // close frame before cleanup closes the stream.
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                
            } catch (IOException e) {
            }
        }
        
        state = STATE_CLOSED;
        cleanup();
    }
    

    /**
     * Clears the partial-frame state and wakes writeLoop. It then closes both streams and the
     * socket, which unblocks a blocking read, and waits for each thread for up to about one
     * second. connect() also calls it after a failed open, when the thread fields may be unset.
     */
    private void cleanup() {
        if(Logger.isDebug())
        Logger.debug("ws client: clean up!");

        // 清理未完成的帧状态
        incompleteFrame = null;
        expectedPayloadLength = 0;
        receivedPayloadLength = 0;
        framePayloadBuffer = null;

        interrupted = true;
        
        synchronized (sendLock) {
            sendLock.notifyAll();
        }
        
        try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
        try { if (outputStream != null) outputStream.close(); } catch (IOException e) {}
        try { if (socket != null) socket.close(); } catch (IOException e) {}

        if(Logger.isDebug())
        Logger.debug("ws client: start waiting read/write thread stop");

        // 最多等待1秒，每50ms中断一次
        if (readerThread != null && readerThread.isAlive()) {
            try {
                long startTime = System.currentTimeMillis();
                // The thread is interrupted again every 50 ms until it exits or 1000 ms have
                // passed.
                while (readerThread.isAlive() && (System.currentTimeMillis() - startTime) < 1000) {
                    readerThread.interrupt();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
            }
        }
        if(Logger.isDebug())
        Logger.debug("ws client: read thread stopped");
        
        if (writerThread != null && writerThread.isAlive()) {
            try {
                long startTime = System.currentTimeMillis();
                while (writerThread.isAlive() && (System.currentTimeMillis() - startTime) < 1000) {
                    writerThread.interrupt();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
            }
        }
        if(Logger.isDebug())
        Logger.debug("ws client: write thread stopped");
    }
    

    /**
     * Returns 0 to 3, matching the STATE_ constants.
     */
    public int getState() {
        return state;
    }
    

    public boolean isOpen() {
        return state == STATE_OPEN;
    }
    

    /**
     * Only a reader thread that starts afterwards, on the next connect(), sees the new value.
     */
    public void setPollingMode(boolean usePolling) {
        this.usePolling = usePolling;
    }

    /**
     * Gives two uppercase hex digits; for example, (byte)0x0A gives "0A" and (byte)-1 gives "FF".
     */
    private String byteToHex(byte b) {
        // 确保字节值在0-255范围内
        int value = b & 0xFF;
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * Prints the buffer's size and read position, then up to its first 16 bytes through peek,
     * which leaves them in place; positions where peek returns -1 are skipped.
     */
    private void debugBuffer() {
        System.out.println("Buffer status: available=" + readBuffer.available() +
                ", readPos=" + readBuffer.getReadPosition());
        if (readBuffer.available() > 0) {
            System.out.print("Buffer content (hex): ");
            for (int i = 0; i < Math.min(16, readBuffer.available()); i++) {
                int b = readBuffer.peek(i);
                if (b != -1) {
                    System.out.print(byteToHex((byte)b) + " ");
                }
            }
            System.out.println();
        }
    }
}
