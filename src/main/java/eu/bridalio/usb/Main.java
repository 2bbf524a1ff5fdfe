package eu.bridalio.usb;

import eu.bridalio.logger.Logger;

/**
 * Starts the card reader controller and stops it when the program ends.
 */
public final class Main {

    /**
     * Subsystem name of the log messages
     */
    private static final String SUBSYS = "Main";

    /**
     * Only the static main
     */
    private Main() {
    }

    /**
     * Starts the controller, with a shutdown hook that terminates it
     * @param args not used
     */
    public static void main(String[] args) {
        final CardReaderController controller = CardReaderController.getInstance();
        // The hook runs on normal exit and on signals such as Ctrl-C. terminate may block; an
        // interruption is only logged, since the JVM is exiting anyway.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                controller.terminate();
            } catch (InterruptedException e) {
                Logger.writeMessage("Interrupted while stopping the card reader controller", SUBSYS, 4, e);
            }
        }));
        controller.start();
    }
}
