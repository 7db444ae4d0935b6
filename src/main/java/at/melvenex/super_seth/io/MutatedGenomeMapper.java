/*
 * Maps a genome through its base class and, each time a window is mapped, loads values from a
 * second file of comma-terminated longs so that getLong can return a value by absolute index. init
 * must run before mapNext, because until then posArray is null and mapNext only delegates. close
 * shuts both the base mapping and the value file's channel.
 */
package at.melvenex.super_seth.io;

import at.melvenex.util.io.GenomeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MutatedGenomeMapper extends GenomeMapper {

    private File posFileName = null;
    private FileChannel posFc = null;
    private long[] posArray = null;
    private long longPosition = 0;

    public MutatedGenomeMapper(File posFileName, int buffSize) {
        super(buffSize);
        this.posFileName = posFileName;
    }


    public void init(File fileName) throws Exception {
        super.init(fileName);
        FileInputStream fin = new FileInputStream(posFileName);
        posFc = fin.getChannel();
        posArray = new long[MAX_BUF_SIZE];
    }

    public boolean mapNext(long position) throws IOException {
        if(posArray != null)
            fillPosArray(position);

        return super.mapNext(position);
    }

    public long getLong(long index){
        // Subtracts longPosition, the first index loaded, so the call is valid only for indexes
        // within the count that the last fillPosArray call filled.
        return posArray[(int) (index-longPosition)];
    }

    private void fillPosArray(long position) throws IOException{
        longPosition = position;
        ByteBuffer buf = ByteBuffer.allocate(MAX_BUF_SIZE);

        int buflen = -1;
        long bpos = 0; //byte Buffer position
        long currentPos = 0; //Genome position
        int posArrayIndex = 0;
        // Reads from byte bpos without moving the channel's position, so every call rescans the
        // file from its start.
        while ((buflen = posFc.read(buf,bpos)) != -1 && posArrayIndex < posArray.length){
            int longStart = 0;
            int longEnd = 0;

            for(int i = 0; i < buflen && posArrayIndex < posArray.length; i++){
                if(buf.get(i) == '\n'){
                    // A line break before a value is skipped, so the value is read from after it.
                    if(longStart == longEnd)
                        longStart++;
                    longEnd++;
                }else if (buf.get(i) == ','){
                    currentPos++;
                    // Storing starts with the value after the first position commas. With position
                    // 2 and a file of 5,7,9,11, posArray gets 9 and then 11, so getLong(2) returns
                    // 9.
                    if(currentPos > position){
                        posArray[posArrayIndex++] = atoi(buf.array(), longStart);
                    }
                    longStart = longEnd+1;
                    longEnd = longStart;

                }else{
                    longEnd++;
                }
            }
            // A chunk with no whole value left, such as bytes after the last comma, ends the file.
            if(longStart == 0)
                break;
            // The next read starts at the unfinished value, so a number cut at a chunk end is read
            // again whole.
            bpos += longStart;
            buf.clear();
        }
    }

    public void close() throws IOException {
        super.close();
        posFc.close();
    }

    /**
     * Reads an optional minus sign and then digits up to the first non-digit, which is the comma,
     * so -42, gives -42.
     */
    protected long atoi(byte[] cbuf, int startPos){
        int i = startPos;
        long value = 0;
        int sign = 1;

        if(cbuf[i] == '-'){
            i++;
            sign = -1;
        }
        for (;cbuf[i] >= '0' && cbuf[i] <= '9'; i++){
            value = value * 10 + (cbuf[i] - '0');
        }
        return sign*value;
    }

}
