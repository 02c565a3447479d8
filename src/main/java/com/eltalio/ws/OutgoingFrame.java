/*
 * Frame used for sending, which only reorders its arguments into WebSocketFrame's (fin, opcode,
 * payload).
 */
package com.eltalio.ws;

// 待发送的帧
class OutgoingFrame extends WebSocketFrame {

    OutgoingFrame(byte opcode, byte[] payload, boolean fin) {
        super(fin, opcode, payload);
    }
}
