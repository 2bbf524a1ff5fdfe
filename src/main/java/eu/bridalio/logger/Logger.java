package eu.bridalio.logger;

/**
 * The one output path of the controller's log: each message is written as one line to standard
 * output with its level and subsystem, followed by the stack trace of a throwable where one is given.
 */
public final class Logger {

    /**
     * Names of the levels, indexed by level: 0 trace, 1 debug, 2 info, 3 warn, 4 error
     */
    private static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    /**
     * Only static members
     */
    private Logger() {
    }

    /**
     * Writes a message without a throwable
     * @param message the text to write
     * @param subsystem the part of the program that writes it
     * @param level 0 trace, 1 debug, 2 info, 3 warn, 4 error
     */
    public static void writeMessage(String message, String subsystem, int level) {
        writeMessage(message, subsystem, level, null);
    }

    /**
     * Writes a message, then the stack trace of the throwable if it is not null
     * @param message the text to write
     * @param subsystem the part of the program that writes it
     * @param level 0 trace, 1 debug, 2 info, 3 warn, 4 error
     * @param throwable the cause to print, or null
     */
    public static synchronized void writeMessage(String message, String subsystem, int level,
                                                 Throwable throwable) {
        // The method is synchronized so one call's line and stack trace are not interleaved with
        // another writeMessage call. A level outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        // Example: level 2, subsystem Main, message Started prints INFO [Main] Started.
        System.out.println(LEVEL_NAMES[level] + " [" + subsystem + "] " + message);
        if (throwable != null) {
            throwable.printStackTrace(System.out);
        }
    }
}
