/*
 * Byte FIFO whose unread bytes number count, starting at readPos, with readPos and writePos both
 * wrapping modulo the array length. write appends, read consumes, and peek looks ahead without
 * consuming. A position taken from getReadPosition can be handed back to setReadPosition so a
 * parser can rewind after finding too few bytes.
 */
package com.eltalio.ws;

// 环形读取缓冲区: 累积TCP分包的数据, 读取位置可回退, 空间不足时扩容
class CircularBuffer {

    private byte[] buffer;
    private int readPos = 0;
    private int writePos = 0;
    private int count = 0;

    CircularBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    void write(byte[] data, int off, int len) {
        // Growing copies the unread bytes in order to index 0 of an array that is double the size,
        // or just large enough. After that, a read position saved before this write no longer
        // points at the same byte.
        if (len > buffer.length - count) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, count + len)];
            for (int i = 0; i < count; i++) {
                bigger[i] = buffer[(readPos + i) % buffer.length];
            }
            buffer = bigger;
            readPos = 0;
            writePos = count;
        }
        for (int i = 0; i < len; i++) {
            buffer[writePos] = data[off + i];
            writePos = (writePos + 1) % buffer.length;
        }
        count += len;
    }

    int available() {
        return count;
    }

    int read() {
        if (count == 0) {
            return -1;
        }
        int b = buffer[readPos] & 0xFF;
        readPos = (readPos + 1) % buffer.length;
        count--;
        return b;
    }

    /**
     * Returns the i-th unread byte as 0..255, or -1 when fewer than i+1 bytes are buffered.
     */
    int peek(int i) {
        if (i >= count) {
            return -1;
        }
        return buffer[(readPos + i) % buffer.length] & 0xFF;
    }

    int getReadPosition() {
        return readPos;
    }

    // 回退到之前的读取位置, 其后读过的字节重新可读
    void setReadPosition(int pos) {
        // Restores the bytes read since pos. With length 8, readPos 2 and pos 6, (2-6+8)%8 = 4
        // bytes become unread again.
        count += (readPos - pos + buffer.length) % buffer.length;
        readPos = pos;
    }
}
