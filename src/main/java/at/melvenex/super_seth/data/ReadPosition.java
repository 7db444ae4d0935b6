/*
 * Holds one read's placement against a reference: start, length, direction, mate and an id that is
 * set after construction. Its natural order sorts by an ordering position, which is the end of a
 * forward read and the start of any other read. sortById sorts by id instead.
 */
package at.melvenex.super_seth.data;

import at.melvenex.util.EvaluationList;
import at.melvenex.util.io.Parser;

import java.util.Comparator;

/**
 * @description Stores the start, length, direction and mate of a read according to a reference genome.
 *
 */
public class ReadPosition implements Comparable<ReadPosition>{

    private long readPosition;
    private Parser.Direction direction;
    private int length;
    private EvaluationList.Mate mate;
    /**
     * The constructor doesn't set this, so it stays 0 until setId is called.
     */
    private int id;

    public ReadPosition(long readPosition, int length, Parser.Direction direction, EvaluationList.Mate mate){
        this.readPosition = readPosition;
        this.direction = direction;
        this.length = length;
        this.mate = mate;
    }

    /**
     * Compares ReadPositions in ascending order of id.
     * @param o1 ReadPosition 1
     * @param o2 ReadPosition 2
     * @return difference between the ids of o1 and o2.
     */
    public static Comparator<ReadPosition> sortById = new Comparator<ReadPosition>() {

        public int compare(ReadPosition o1, ReadPosition o2) {
            // The sign follows the id difference, so ids 3 and 5 give -2 and put o1 first.
            return o1.getId() - o2.getId();
        }
    };

    @Override
    public int compareTo(ReadPosition o){
         // Long.compare is used, so large positions compare without overflow.
         return Long.compare(this.getOrderingPosition(), o.getOrderingPosition());
    }

    public Parser.Direction getDirection() {
        return direction;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public EvaluationList.Mate getMate() {
        return mate;
    }

    /**
     * Only the forward direction adds the length. A forward read at 100 with length 50 gives 150,
     * while a read of another direction at 120 gives 120, so that read sorts first.
     */
    public long getOrderingPosition(){
        long pos = readPosition;
        if(direction == Parser.Direction.forward)
            pos +=  length;

        return pos;
    }

    public long getReadPosition() {
        return readPosition;
    }

    public void setDirection(Parser.Direction direction) {
        this.direction = direction;
    }

    public void setId(int id) {
        this.id = id;
    }
    public void setReadPosition(long readPosition) {
        this.readPosition = readPosition;
    }

    /**
     * Endposition prints getOrderingPosition, which equals the start for a read that isn't
     * forward.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("Id: ");
        builder.append(id);
        builder.append(" Position: ");
        builder.append(readPosition);
        builder.append(" Length: ");
        builder.append(length);
        builder.append(" Direction: ");
        builder.append(direction.toString());
        builder.append(" Endposition: ");
        builder.append(this.getOrderingPosition());
        builder.append(" Mate: ");
        builder.append(mate.toString());
        return builder.toString();
    }

}
