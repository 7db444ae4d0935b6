package at.melvenex.super_seth.io;

import at.melvenex.super_seth.util.PropertyReader;
import at.melvenex.util.ComparablePair;
import at.melvenex.util.Pair;
import at.melvenex.util.exceptions.DataConversionException;
import at.melvenex.util.io.ByteArrayUtils;
import at.melvenex.util.io.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Builds a list of contiguous read blocks (fastq) with their file offset and byte length, split according to max buffer size.
 */
public class FilePositionParser extends Parser {

    /**
     * The key is the id of the last read in a block, because currentId still holds the previous
     * header's id when a block is flushed. The value is the block's byte offset and byte length.
     */
    private List<ComparablePair<Integer,Pair<Long, Integer>>> readList = new ArrayList<ComparablePair<Integer,Pair<Long, Integer>>>();

    private long filePosition = 0;
    private int currentId = -1;
    private long currentFilePos = 0;
    private long lineNumber = 0;

    public List<ComparablePair<Integer,Pair<Long,Integer>>> getReadList() {
        return readList;
    }

    @Override
    protected void parseLine(byte[] cbuf, int start, int end) throws DataConversionException {
        // Only the first of a record's four lines is a header, since a quality line may also begin
        // with '@'.
        if(lineNumber++ % 4 == 0 && cbuf[start] == '@'){
            int newId = ByteArrayUtils.atoi(cbuf,start+1,end);
            // A block closes when ids stop being consecutive or the block exceeds 80% of the max
            // buffer size. For example, with ids 5, 6 and 8, reads 5 and 6 share a block and 8
            // starts a new one.
            if (currentId >= 0 && ( currentId != (newId-1) || filePosition - currentFilePos > PropertyReader.getInstance().getMaxBuffSize() * 0.8)){
                readList.add(new ComparablePair(currentId, new Pair<Long, Integer>(currentFilePos, (int) (filePosition - currentFilePos))));
                currentFilePos = filePosition;
            }
            currentId = newId;
        }

        // Every line advances the offset, not only headers, so a block's length covers its whole
        // records.
        filePosition += (end-start+1);
    }

    @Override
    protected void postprocess() throws DataConversionException {
        // Flushes the still-open last block. If no header was ever seen, the list stays empty.
        if(currentId >= 0)
            readList.add(new ComparablePair(currentId, new Pair<Long, Integer>(currentFilePos, (int) (filePosition - currentFilePos))));

        Collections.sort(readList);
    }
}
