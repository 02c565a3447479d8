/*
 * Immutable value passed to WebSocketClient that stores both strings as given, with no checks, so
 * a null or malformed header reaches the client unchanged.
 */
package com.eltalio;

// 连接参数: WebSocket URL 和附加握手头 (JSON 对象文本)
public class ConnectionParameters {

    private final String url;
    private final String header;

    public ConnectionParameters(String url, String header) {
        this.url = url;
        this.header = header;
    }

    public String getUrl() {
        return url;
    }

    public String getHeader() {
        return header;
    }
}
