package at.melvenex.util.exceptions;

/**
 * Thrown when generated output is found to be inconsistent.
 */
public class OutputException extends Exception {

    public OutputException(String message) {
        super(message);
    }
}
