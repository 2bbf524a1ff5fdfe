package eu.bridalio.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    /**
     * Only static members
     */
    private StringUtils() {
    }

    /**
     * Returns the simple name of the object's class
     * @param object the object to name
     * @return the simple class name
     */
    public static String getClassName(Object object) {
        // Simple name, with no package. A null object throws NullPointerException.
        return object.getClass().getSimpleName();
    }
}
