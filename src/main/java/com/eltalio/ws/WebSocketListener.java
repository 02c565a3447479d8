/*
 * Receives WebSocket events: open, text or binary messages, close with code and reason, errors,
 * pings and pongs.
 */
package com.eltalio.ws;

public interface WebSocketListener {

    void onOpen();
    void onMessage(String text);
    void onMessage(byte[] data);
    void onClose(int code, String reason);
    void onError(Exception e);
    void onPing(byte[] payload);
    void onPong(byte[] payload);
}
