package eu.bridalio.logger;

/**
 * The logger of one class: each method passes its message to {@link Logger#writeMessage} with the
 * owner's class name as the subsystem and the level the method is named after.
 */
public final class Log {

    /**
     * The subsystem written with each message: the owner's class name
     */
    private final String subsystem;

    /**
     * Creates a logger that writes under the given subsystem
     * @param subsystem the owner's class name
     */
    Log(String subsystem) {
        this.subsystem = subsystem;
    }

    /**
     * Writes a message at trace level
     * @param message the text to write
     */
    public void trace(String message) {
        // Level numbers are indexes into Logger's level names (0 TRACE to 4 ERROR), so each
        // method's number must stay in step with that table.
        Logger.writeMessage(message, subsystem, 0);
    }

    /**
     * Writes a message at debug level
     * @param message the text to write
     */
    public void debug(String message) {
        Logger.writeMessage(message, subsystem, 1);
    }

    /**
     * Writes a message at info level
     * @param message the text to write
     */
    public void info(String message) {
        Logger.writeMessage(message, subsystem, 2);
    }

    /**
     * Writes a message at warn level
     * @param message the text to write
     */
    public void warn(String message) {
        Logger.writeMessage(message, subsystem, 3);
    }

    /**
     * Writes a message at error level
     * @param message the text to write
     */
    public void error(String message) {
        Logger.writeMessage(message, subsystem, 4);
    }

    /**
     * Writes a message at error level with the stack trace of its cause
     * @param message the text to write
     * @param throwable the cause
     */
    public void error(String message, Throwable throwable) {
        // Same level as error(String); the throwable's stack trace is printed after the message
        // line.
        Logger.writeMessage(message, subsystem, 4, throwable);
    }
}
