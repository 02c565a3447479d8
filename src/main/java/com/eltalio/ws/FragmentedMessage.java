/*
 * Collects fragment payloads in arrival order under the type fixed at construction. getData
 * returns a new array each call, and clear empties the data but keeps the type.
 */
package com.eltalio.ws;

import java.io.ByteArrayOutputStream;

// 分片消息重组
class FragmentedMessage {

    private final byte type;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    FragmentedMessage(byte type) {
        this.type = type;
    }

    void append(byte[] payload) {
        data.write(payload, 0, payload.length);
    }

    byte getType() {
        return type;
    }

    byte[] getData() {
        return data.toByteArray();
    }

    void clear() {
        data.reset();
    }
}
