package eu.bridalio.net;

/**
 * Consumes messages that the Xlet sends.
 */
public interface MessageConsumer {

    /**
     * Tells whether this consumer takes the message
     * @param message the message received from the Xlet
     * @return true if consume should be called with it
     */
    boolean isAccepted(String message);

    /**
     * Processes an accepted message
     * @param message the message received from the Xlet
     */
    void consume(String message);
}
