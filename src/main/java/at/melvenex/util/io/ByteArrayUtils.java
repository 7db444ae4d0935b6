package at.melvenex.util.io;

import java.nio.ByteBuffer;

/**
 * Reads numbers straight from bytes, without building strings.
 */
public class ByteArrayUtils {

    /**
     * The decimal number, with an optional leading '-', that starts at start. Reading stops at the
     * first non-digit or at end, which is not read. For example, "-12,5" from 0 gives -12.
     */
    public static int atoi(byte[] buf, int start, int end) {
        return atoi(ByteBuffer.wrap(buf), start, end);
    }

    /**
     * Same as atoi for a byte array, with absolute gets that leave the buffer's position alone.
     */
    public static int atoi(ByteBuffer buf, int start, int end) {
        int i = start;
        int sign = 1;
        if (i < end && buf.get(i) == '-') {
            sign = -1;
            i++;
        }
        int value = 0;
        for (; i < end && buf.get(i) >= '0' && buf.get(i) <= '9'; i++) {
            value = value * 10 + (buf.get(i) - '0');
        }
        return sign * value;
    }
}
