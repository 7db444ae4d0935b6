package at.melvenex.util;

/**
 * Reads the version of the build from the manifest of the jar that holds a class.
 */
public class VersionHelper {

    /**
     * Gives the Implementation-Version of the jar that holds the class, or null when the class
     * is not loaded from a jar that carries one.
     */
    public static String getVersion(Class<?> clazz) {
        return clazz.getPackage().getImplementationVersion();
    }
}
