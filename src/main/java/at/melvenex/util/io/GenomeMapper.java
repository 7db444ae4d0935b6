package at.melvenex.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps a FASTA file window by window. Positions count the bytes after the header line, line breaks
 * included, and a window holds at most MAX_BUF_SIZE of them.
 */
public class GenomeMapper {

    protected int MAX_BUF_SIZE;

    private FileChannel channel = null;
    private byte[] header = null;
    private long sequenceStart = 0;
    private long sequenceLength = 0;

    private MappedByteBuffer window = null;
    private long windowStart = 0;
    private long windowEnd = 0;

    public GenomeMapper(int buffSize) {
        this.MAX_BUF_SIZE = buffSize;
    }

    /**
     * Opens the file and reads its first line as the header.
     */
    public void init(File fileName) throws Exception {
        RandomAccessFile file = new RandomAccessFile(fileName, "r");
        channel = file.getChannel();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = file.read()) != -1 && b != '\n') {
            line.write(b);
        }
        header = line.toByteArray();
        sequenceStart = file.getFilePointer();
        sequenceLength = channel.size() - sequenceStart;
    }

    public byte[] getHeader() {
        return header;
    }

    /**
     * Maps the window that starts at the given position. Returns false, and maps nothing, when
     * the position is at or past the end of the sequence.
     */
    public boolean mapNext(long position) throws IOException {
        if (position >= sequenceLength)
            return false;
        long size = Math.min(MAX_BUF_SIZE, sequenceLength - position);
        window = channel.map(FileChannel.MapMode.READ_ONLY, sequenceStart + position, size);
        windowStart = position;
        windowEnd = position + size;
        return true;
    }

    /**
     * The char at an absolute position, which must lie in the mapped window.
     */
    public char get(long position) {
        return (char) (window.get((int) (position - windowStart)) & 0xFF);
    }

    /**
     * The absolute position just past the mapped window.
     */
    public long getBuflen() {
        return windowEnd;
    }

    public void close() throws IOException {
        channel.close();
    }
}
