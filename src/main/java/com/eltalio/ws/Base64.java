/*
 * Standard Base64 encoder with '=' padding, in which each three-byte group becomes four characters
 * of the 64-symbol alphabet.
 */
package com.eltalio.ws;

// Base64 编码 (Java ME 没有 java.util.Base64)
class Base64 {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    static String encode(byte[] data) {
        // The output length is exactly ceil(n/3)*4, so 5 bytes give 8 characters.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // A short final group is filled with zero bytes and '='. A single trailing byte 0x4D
            // gives 19 -> 'T', 16 -> 'Q', then "==".
            sb.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3F] : '=');
        }
        return sb.toString();
    }
}
