package eu.bridalio.logger;

import eu.bridalio.utils.StringUtils;

/**
 * Hands out the logger of a class.
 */
public final class LoggerFactory {

    /**
     * Only static members
     */
    private LoggerFactory() {
    }

    /**
     * Returns the logger that writes under the owner's class name
     * @param owner the object that logs
     * @return the owner's logger
     */
    public static Log getLogger(Object owner) {
        // Each call makes a new Log; a null owner throws NullPointerException when its class is
        // taken.
        return new Log(StringUtils.getClassName(owner));
    }
}
