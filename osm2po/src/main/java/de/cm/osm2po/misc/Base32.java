/*
 * Converts bytes to Base32 text and back, five bits per character, by shifting the bits through an
 * int buffer. Only the lowest `bits` bits of the buffer are pending; higher ones are masked off.
 */
package de.cm.osm2po.misc;

import java.io.ByteArrayOutputStream;

/**
 * Base32 of RFC 4648 without padding, so that binary values travel as plain URL parameters.
 */
public final class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Base32() {
    }

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                // Byte 0xFF gives buffer 255 and 8 bits, so (255 >> 3) & 31 = 31 emits '7' and 3
                // bits remain.
                sb.append(ALPHABET.charAt((buffer >> bits) & 0x1f));
            }
        }
        if (bits > 0) {
            // Leftover bits are padded with zeros on the right to fill one last character; for the
            // 0xFF above, (255 << 2) & 31 = 28 emits '4', giving "74".
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
        }
        return sb.toString();
    }

    public static byte[] decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        // Lower case is accepted by upper-casing; any other character, '=' padding included,
        // throws.
        for (char c : s.toUpperCase().toCharArray()) {
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                throw new IllegalArgumentException("No Base32 character: '" + c + "'");
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            // Fewer than 8 bits left at the end are encode's zero padding and are dropped, so "74"
            // decodes back to the single byte 0xFF.
            if (bits >= 8) {
                bits -= 8;
                bytes.write((buffer >> bits) & 0xff);
            }
        }
        return bytes.toByteArray();
    }
}
