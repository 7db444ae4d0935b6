package at.melvenex.util.io;

import at.melvenex.util.exceptions.DataConversionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file line by line in chunks of a fixed size and hands each line to parseLine.
 */
public abstract class Parser {

    public enum Direction { forward, backward }

    /**
     * Called once for each line. end is the index of the line's '\n' in buf, or the index just past
     * the last byte for a last line that has none.
     */
    protected abstract void parseLine(byte[] buf, int start, int end) throws DataConversionException;

    /**
     * Called once after the last line.
     */
    protected abstract void postprocess() throws DataConversionException;

    /**
     * Reads the file in chunks of at most buffSize bytes. A line cut by a chunk's end is read again
     * whole at the start of the next chunk, so a line must fit in buffSize bytes.
     */
    public void parse(File file, int buffSize) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(buffSize);
        byte[] bytes = buf.array();
        try (FileChannel channel = new FileInputStream(file).getChannel()) {
            long filePosition = 0;
            int buflen;
            while ((buflen = channel.read(buf, filePosition)) != -1) {
                int start = 0;
                for (int i = 0; i < buflen; i++) {
                    if (bytes[i] == '\n') {
                        parseLine(bytes, start, i);
                        start = i + 1;
                    }
                }
                if (filePosition + buflen == channel.size() && start < buflen) {
                    parseLine(bytes, start, buflen);
                    start = buflen;
                } else if (start == 0) {
                    throw new IOException("Line at byte " + filePosition + " of " + file + " is longer than " + buffSize + " bytes.");
                }
                filePosition += start;
                buf.clear();
            }
        }
        postprocess();
    }
}
