/*
 * Writes text to one file through a buffered writer; init must be called before any write and
 * close at the end. Longs are written with a trailing comma. With format on, characters from
 * write(char) are wrapped every 80.
 */
package at.melvenex.super_seth.io;

import at.melvenex.util.io.Parser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.LongBuffer;

public class OutputWriter {
    private File file = null;
    private BufferedWriter writer = null;

    private final int lineLength = 80;
    private int linePos = 0;

    private boolean format = false;

    public OutputWriter(File file, boolean format){
        this.file = file;
        this.format = format;
    }

    public void init() throws IOException{
            writer = new BufferedWriter(new FileWriter(file));
    }

    public void close() throws IOException{
        writer.close();
    }

    /**
     * Only this method counts toward linePos. write(String) and newLine don't reset it, so mixing
     * them shifts where the break falls.
     */
    public void write(char value) throws IOException{
        writer.write(value);
        if(format){
            linePos++;
            if(linePos == lineLength){
                linePos = 0;
                newLine();
            }
        }
    }

    public void newLine() throws IOException{
        writer.newLine();
    }

    public void write(String line) throws IOException{
        writer.write(line);
    }

    public void write(long position) throws IOException{
        writer.write(Long.toString(position));

        writer.write(',');
    }

    public void write(byte[] bytes) throws IOException{
        for(int i = 0; i < bytes.length; i++){
            write((char) bytes[i]);
        }
    }

    /**
     * Writes indexes 0 up to position without flipping, and the absolute gets leave the buffer's
     * position unchanged.
     */
    public void writeReadSeq(CharBuffer readSequence) throws IOException{
        for(int i = 0; i < readSequence.position(); i++){
            write(readSequence.get(i));
        }
    }

    public void writeLongSeq(LongBuffer refReadInt, Parser.Direction direction) throws IOException{
        if(direction == Parser.Direction.forward){
            for(int i = 0; i < refReadInt.position(); i++){
                write(refReadInt.get(i));
            }
        }else{
            // Any other direction writes the same values from last to first, each still followed
            // by a comma.
            for(int i = refReadInt.position()-1; i >= 0; i--){
                write(refReadInt.get(i));
            }
        }
    }

}
