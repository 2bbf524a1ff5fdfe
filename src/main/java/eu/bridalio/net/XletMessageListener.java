package eu.bridalio.net;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the messages of the Xlet: it accepts TCP connections on the system property
 * xlet.listener.port (default 7002), reads each line as one message and hands it to every
 * registered consumer that accepts it.
 */
public final class XletMessageListener implements Runnable {

    /**
     * The single instance, created on the first getListener call
     */
    private static XletMessageListener listener;

    /**
     * The class-local logger instance
     */
    private final Log log = LoggerFactory.getLogger(this);

    /**
     * The registered consumers
     */
    private final CopyOnWriteArrayList<MessageConsumer> consumers = new CopyOnWriteArrayList<>();

    /**
     * The socket the Xlet connects to
     */
    private final ServerSocket serverSocket;

    /**
     * Binds the server socket
     * @throws IOException if the port cannot be bound
     */
    private XletMessageListener() throws IOException {
        // A missing or non-numeric xlet.listener.port gives 7002. A port already in use fails
        // here.
        serverSocket = new ServerSocket(Integer.getInteger("xlet.listener.port", 7002));
    }

    /**
     * Returns the listener; the first call binds its port and starts its daemon thread
     * @return the single instance
     * @throws UncheckedIOException if the port cannot be bound
     */
    public static synchronized XletMessageListener getListener() {
        // Synchronized so two first callers cannot both construct, which would make the second
        // bind fail.
        if (listener == null) {
            try {
                listener = new XletMessageListener();
            } catch (IOException e) {
                // listener stays null after a failure, so the next call tries to bind again.
                throw new UncheckedIOException("Cannot listen for the Xlet's messages", e);
            }
            Thread thread = new Thread(listener, "XletMessageListener");
            // Daemon, because run never returns and must not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
        return listener;
    }

    /**
     * Accepts the Xlet's connections one after another and reads their lines
     */
    public void run() {
        while (true) {
            // Connections are served one at a time; a second connection waits in the backlog until
            // the current one closes.
            try (Socket socket = serverSocket.accept();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
                String message;
                while ((message = reader.readLine()) != null) {
                    log.debug("Message from the Xlet: " + message);
                    // Iterates a snapshot, so registering or unregistering meanwhile causes no
                    // ConcurrentModificationException and takes effect from the next message.
                    // Consumers run on this thread: a slow one delays later messages, and only
                    // IOException is caught, so any other exception from a consumer ends this
                    // thread and all delivery.
                    for (MessageConsumer consumer : consumers) {
                        if (consumer.isAccepted(message)) {
                            consumer.consume(message);
                        }
                    }
                }
            } catch (IOException e) {
                // After a failed connection the loop goes back to accepting the next one.
                log.error("Reading a message from the Xlet failed", e);
            }
        }
    }

    /**
     * Adds a consumer, once
     * @param consumer the consumer to add
     */
    public void registerConsumer(MessageConsumer consumer) {
        // Uses equals, so a consumer already registered is not added a second time and gets each
        // message once.
        consumers.addIfAbsent(consumer);
    }

    /**
     * Removes a consumer
     * @param consumer the consumer to remove
     */
    public void unregisterConsumer(MessageConsumer consumer) {
        // Removing a consumer that is not registered does nothing.
        consumers.remove(consumer);
    }
}
