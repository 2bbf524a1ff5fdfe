package eu.bridalio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Delivery of the Xlet's messages to the registered consumers.
 */
public class XletMessageListenerTest {

    /**
     * A message goes to the consumers that accept it, not to one that refuses it nor to one
     * unregistered
     */
    @Test
    public void messageGoesOnlyToRegisteredConsumersThatAcceptIt() throws Exception {
        RecordingConsumer refusing = new RecordingConsumer(false);
        RecordingConsumer unregistered = new RecordingConsumer(true);
        RecordingConsumer accepting = new RecordingConsumer(true);
        // The listener is a process-wide singleton: its port is bound once, and consumers stay
        // registered across tests until they are unregistered.
        XletMessageListener listener = XletMessageListener.getListener();
        listener.registerConsumer(refusing);
        listener.registerConsumer(unregistered);
        listener.registerConsumer(accepting);
        listener.unregisterConsumer(unregistered);
        // The port is bound before getListener returns, so this connection is not refused. It
        // waits in the backlog until the listener thread accepts it.
        try (Socket socket = new Socket("localhost", Integer.getInteger("xlet.listener.port", 7002))) {
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writer.write("HELLO\n");
            writer.flush();
        }
        // consumers are handed the message in the order registered, so the others have had it
        assertEquals("HELLO", accepting.messages.poll(5, TimeUnit.SECONDS));
        assertTrue(refusing.messages.isEmpty());
        assertTrue(unregistered.messages.isEmpty());
        // Unregistered so that later tests in the same JVM do not deliver to these consumers.
        listener.unregisterConsumer(refusing);
        listener.unregisterConsumer(accepting);
    }

    /**
     * A consumer that accepts all messages or none, and keeps those it consumes
     */
    private static final class RecordingConsumer implements MessageConsumer {

        /**
         * Whether it accepts messages
         */
        private final boolean accepts;

        /**
         * The messages consumed
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        /**
         * @param accepts whether it accepts messages
         */
        RecordingConsumer(boolean accepts) {
            this.accepts = accepts;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isAccepted(String message) {
            return accepts;
        }

        /**
         * {@inheritDoc}
         */
        public void consume(String message) {
            // The queue is unbounded, so add never blocks the listener thread.
            messages.add(message);
        }
    }
}
