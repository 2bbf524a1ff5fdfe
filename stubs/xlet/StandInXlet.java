package xlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Xlet, the application on the printer's panel that receives the card numbers. It
 * listens on the system property xlet.port (default 7001), prints each line it receives, and
 * answers IS_XLET_READY by sending XLET_READY to xlet.host (default localhost) on
 * xlet.listener.port (default 7002).
 */
public final class StandInXlet implements Runnable {

    /**
     * The lines received, oldest first
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * The socket the controller connects to
     */
    private final ServerSocket serverSocket;

    /**
     * Binds xlet.port
     * @throws IOException if the port cannot be bound
     */
    public StandInXlet() throws IOException {
        serverSocket = new ServerSocket(Integer.getInteger("xlet.port", 7001));
    }

    /**
     * Runs the stand-in Xlet until the program is stopped
     * @param args not used
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in Xlet listening on port " + Integer.getInteger("xlet.port", 7001));
        new StandInXlet().run();
    }

    /**
     * Runs the Xlet on a daemon thread
     */
    public void start() {
        Thread thread = new Thread(this, "stand-in-xlet");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the lines received so far, oldest first
     * @return the queue of received lines
     */
    public BlockingQueue<String> getReceived() {
        return received;
    }

    /**
     * Accepts connections one after another, prints and keeps each line, and answers the ready
     * question
     */
    public void run() {
        while (true) {
            try (Socket socket = serverSocket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("Xlet received: " + line);
                    received.add(line);
                    if (line.equals("IS_XLET_READY")) {
                        reply("XLET_READY");
                    }
                }
            } catch (IOException e) {
                System.out.println("Xlet: " + e);
            }
        }
    }

    /**
     * Sends one line to the controller's message listener
     * @param message the line to send
     * @throws IOException if the controller cannot be reached
     */
    private void reply(String message) throws IOException {
        try (Socket socket = new Socket(System.getProperty("xlet.host", "localhost"),
                                        Integer.getInteger("xlet.listener.port", 7002))) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(message + "\n");
            out.flush();
            System.out.println("Xlet sent: " + message);
        }
    }
}
