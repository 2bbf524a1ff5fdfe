package eu.bridalio.net;

import eu.bridalio.logger.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * Sends messages to the Xlet, the application on the printer's panel: each message is one line of
 * text over a new TCP connection to the system properties xlet.host (default localhost) and
 * xlet.port (default 7001).
 */
public final class XletCommander {

    /**
     * Subsystem name of the log messages
     */
    private static final String SUBSYS = "XletCommander";

    /**
     * Only static members
     */
    private XletCommander() {
    }

    /**
     * Sends one message to the Xlet. A failure is logged and not thrown, so the caller goes on.
     * @param message the message line
     * @param sender the name of the sending class, logged with the message
     */
    public static void sendMessage(String message, String sender) {
        Logger.writeMessage(sender + " sends " + message + " to the Xlet", SUBSYS, 1);
        // Host and port are read on every send, so changing xlet.port at run time redirects later
        // messages, as the controller test does. A missing or non-numeric xlet.port gives 7001.
        try (Socket socket = new Socket(System.getProperty("xlet.host", "localhost"),
                                        Integer.getInteger("xlet.port", 7001))) {
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writer.write(message + "\n");
            // The writer buffers, so without this flush the line may never reach the socket before
            // it closes.
            writer.flush();
        } catch (IOException e) {
            // Connection refused and write failures both end here; the message is lost and not
            // retried.
            Logger.writeMessage("Sending " + message + " to the Xlet failed: " + e, SUBSYS, 4);
        }
    }
}
