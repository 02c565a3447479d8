/*
 * Holds one message payload as a plain Object, tagged by TYPE_TEXT or TYPE_BINARY.
 */
package com.eltalio.ws;

public class PendingMessage {

    final int type;
    final Object data;
    static final short TYPE_TEXT = 0;
    static final short TYPE_BINARY = 1;
 
    PendingMessage(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
