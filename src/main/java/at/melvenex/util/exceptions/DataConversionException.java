package at.melvenex.util.exceptions;

import java.io.IOException;

/**
 * Thrown when bytes read from a file can't be turned into the values they should hold. It is an
 * IOException, since it arises while a file is parsed.
 */
public class DataConversionException extends IOException {
}
