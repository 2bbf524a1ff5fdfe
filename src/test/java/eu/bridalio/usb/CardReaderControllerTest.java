package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.usb.UsbDevice;
import javax.usb.UsbHostManager;
import javax.usb.UsbPort;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import virtualusb.VirtualUsbServices;
import xlet.StandInXlet;

/**
 * The controller's jobs, run as Main joins it, on the virtual USB bus and with the stand-in Xlet.
 */
public class CardReaderControllerTest {

    /**
     * Longer than the 30 s that the controller's loop may sleep
     */
    private static final long TIMEOUT = 35000;

    /**
     * The stand-in Xlet that receives the card numbers
     */
    private static StandInXlet xlet;

    /**
     * The virtual USB bus the reader is typed on
     */
    private static VirtualUsbServices bus;

    /**
     * The controller under test
     */
    private final CardReaderController controller = CardReaderController.getInstance();

    /**
     * Starts the stand-in Xlet and gets the virtual bus the controller uses
     */
    @BeforeClass
    public static void startXlet() throws Exception {
        xlet = new StandInXlet();
        xlet.start();
        // UsbHostManager returns the services it is configured with; the cast assumes the virtual
        // bus and otherwise throws ClassCastException.
        bus = (VirtualUsbServices) UsbHostManager.getUsbServices();
    }

    /**
     * Job 1: start finds the reader on the bus and connects it
     */
    @Before
    public void startFindsAndConnectsReader() {
        // Cleared so that messages left over from an earlier test are not polled by this one.
        xlet.getReceived().clear();
        // The controller is a singleton, started before every test and terminated after it.
        controller.start();
        waitFor(controller::isConnected, TIMEOUT);
    }

    /**
     * Job 6, first half: terminate returns once the controller has stopped
     */
    @After
    public void terminate() throws InterruptedException {
        // Some tests terminate the controller themselves, so terminate must also return when the
        // controller is already stopped.
        controller.terminate();
    }

    /**
     * Job 2: a swipe reaches the Xlet after its ready question
     */
    @Test
    public void swipeReachesXletAfterReadyQuestion() throws InterruptedException {
        bus.type("1234");
        // The controller asks whether the Xlet is ready before it sends the card number.
        assertEquals("IS_XLET_READY", xlet.getReceived().poll(TIMEOUT, TimeUnit.MILLISECONDS));
        assertEquals("CARD_NUMBER:1234", xlet.getReceived().poll(TIMEOUT, TimeUnit.MILLISECONDS));
    }

    /**
     * Job 2: numbers queued while the Xlet is asked all arrive, an empty swipe is not passed on, and
     * the shift byte of an upper-case letter adds nothing
     */
    @Test
    public void quickSwipesAllArriveAndEmptySwipeIsDropped() throws InterruptedException {
        bus.type("111");
        // An empty line sends only Enter.
        bus.type("");
        // 'A' is sent with the left-shift modifier and the usage of 'a'; translation ignores the
        // modifier, so the Xlet gets ab2.
        bus.type("Ab2");
        assertEquals("CARD_NUMBER:111", nextCardNumber());
        assertEquals("CARD_NUMBER:ab2", nextCardNumber());
    }

    /**
     * Job 3: a caller's own card listener gets each card number
     */
    @Test
    public void registeredCardListenerGetsCardNumber() throws InterruptedException {
        BlockingQueue<String> numbers = new LinkedBlockingQueue<>();
        controller.registerCardListener(numbers::add);
        bus.type("555");
        assertEquals("555", numbers.poll(TIMEOUT, TimeUnit.MILLISECONDS));
    }

    /**
     * Jobs 4 and 5: a pulled-out reader is released, and plugged back it is found at once and works
     */
    @Test
    public void unpluggedReaderIsReleasedAndFoundAgainWhenPlugged() throws InterruptedException {
        // "unplug" and "plug" are bus commands, not card numbers.
        bus.type("unplug");
        waitFor(() -> !controller.isConnected(), TIMEOUT);
        bus.type("plug");
        // 5 s, well under the loop's 30 s sleep, so the reader must be found through the attach
        // event rather than a later poll.
        waitFor(controller::isConnected, 5000);
        bus.type("777");
        assertEquals("CARD_NUMBER:777", nextCardNumber());
    }

    /**
     * Job 6: terminate releases the reader, and a new start works
     */
    @Test
    public void terminateReleasesReaderAndNewStartWorks() throws InterruptedException {
        controller.terminate();
        assertFalse(controller.isConnected());
        controller.start();
        waitFor(controller::isConnected, TIMEOUT);
        bus.type("999");
        assertEquals("CARD_NUMBER:999", nextCardNumber());
    }

    /**
     * Job 6: terminate returns while the Xlet does not answer, and the number swiped meanwhile
     * arrives after a new start
     */
    @Test
    public void terminateReturnsWhileXletDoesNotAnswer() throws Exception {
        // Restored in finally. If xlet.port is not set, setProperty with a null value throws
        // NullPointerException, so the run must set it.
        String xletPort = System.getProperty("xlet.port");
        FutureTask<Void> stopping = new FutureTask<>(() -> {
            controller.terminate();
            return null;
        });
        // Port 0 takes a free port. This socket accepts the ready question but never answers it.
        try (ServerSocket silentXlet = new ServerSocket(0)) {
            // accept gives up after TIMEOUT instead of hanging the test.
            silentXlet.setSoTimeout((int) TIMEOUT);
            // XletCommander reads xlet.port on every send, so the ready question for 4321 comes
            // here.
            System.setProperty("xlet.port", String.valueOf(silentXlet.getLocalPort()));
            bus.type("4321");
            // accept returns once the controller has connected to ask. Closing without a reply
            // leaves the controller waiting for an answer.
            silentXlet.accept().close();
            new Thread(stopping).start();
            // Throws TimeoutException, failing the test, if terminate does not return within 5 s.
            stopping.get(5, TimeUnit.SECONDS);
        } finally {
            System.setProperty("xlet.port", xletPort);
        }
        controller.start();
        waitFor(controller::isConnected, TIMEOUT);
        bus.type("8");
        // The 4321 swipe outlives terminate and start, and is sent before the later one.
        assertEquals("CARD_NUMBER:4321", nextCardNumber());
        assertEquals("CARD_NUMBER:8", nextCardNumber());
    }

    /**
     * A reader that has been released can be released again
     */
    @Test
    public void releasedReaderCanBeReleasedAgain() throws InterruptedException {
        controller.terminate();
        UsbDevice device = ((UsbPort) bus.getRootUsbHub().getUsbPorts().get(0)).getUsbDevice();
        UsbReader reader = new UsbReader(device, controller);
        // && runs registerPipeListener only if prepareDeviceInterface succeeded.
        assertTrue(reader.prepareDeviceInterface() && reader.registerPipeListener());
        assertTrue(reader.release());
        assertTrue(reader.release());
    }

    /**
     * Both replies of the Xlet are taken, other messages are not
     */
    @Test
    public void onlyXletRepliesAreAccepted() {
        assertTrue(controller.isAccepted("XLET_READY"));
        assertTrue(controller.isAccepted("XLET_NOT_READY"));
        assertFalse(controller.isAccepted("CARD_NUMBER:1"));
    }

    /**
     * Returns the next card number message the Xlet received, skipping ready questions
     */
    private static String nextCardNumber() throws InterruptedException {
        String line;
        do {
            line = xlet.getReceived().poll(TIMEOUT, TimeUnit.MILLISECONDS);
        } while ("IS_XLET_READY".equals(line));
        return line;
    }

    /**
     * Waits until the condition holds, and fails when it does not within the time-out
     */
    private static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Checked before the first sleep, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The supplier-based wait declares no checked exception, so an interrupt becomes a
                // test failure.
                throw new AssertionError(e);
            }
        }
    }
}
