package at.melvenex.util;

/**
 * Holds which mate of a read pair a read is.
 */
public class EvaluationList {

    public enum Mate { first, second }
}
