/*
 * Holds one WebSocket frame: its final-fragment flag, opcode and payload, plus a mask key that is
 * assigned after construction.
 */
package com.eltalio.ws;

public class WebSocketFrame{
    final boolean fin;
    final byte opcode;
    final byte[] payload;
    byte[] maskKey;

    WebSocketFrame(boolean fin, byte opcode, byte[] payload){
            this.fin = fin;
            this.opcode = opcode;
            this.payload = payload;
    }
}
