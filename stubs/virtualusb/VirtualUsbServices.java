package virtualusb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.usb.UsbAbortException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

/**
 * Stand-in for the printer platform's javax.usb implementation: a virtual USB bus whose root hub
 * has one port with a HID keyboard-like card reader on it. UsbHostManager finds it through the
 * javax.usb.properties resource. A daemon thread reads standard input: "unplug" and "plug" pull the
 * reader out and put it back, any other line is swiped as a card number. Only the members that the
 * controller calls are served; events are fired from the bus's own thread.
 */
public final class VirtualUsbServices implements UsbServices {

    /**
     * Size of a HID keyboard report and of the endpoint's packets
     */
    private static final int REPORT_SIZE = 8;

    /**
     * HID usage of the Enter key
     */
    private static final byte USAGE_ENTER = 0x28;

    /**
     * Left-shift bit of a report's modifier byte
     */
    private static final byte MODIFIER_LEFT_SHIFT = 0x02;

    /**
     * The bus's own thread, which does what is typed and fires the events
     */
    private final ExecutorService bus = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "virtual-usb-bus");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Listeners for attached and detached devices
     */
    private final List<UsbServicesListener> servicesListeners = new CopyOnWriteArrayList<>();

    /**
     * Listeners of the reader's pipe
     */
    private final List<UsbPipeListener> pipeListeners = new CopyOnWriteArrayList<>();

    /**
     * IRPs submitted to the pipe and not yet complete, oldest first
     */
    private final Queue<UsbIrp> pending = new ConcurrentLinkedQueue<>();

    /**
     * Whether the reader is on the port
     */
    private volatile boolean attached = true;

    /**
     * Whether the reader's interface is claimed
     */
    private volatile boolean claimed;

    /**
     * Whether the reader's pipe is open
     */
    private volatile boolean open;

    /** The root hub */
    private final UsbHub rootHub = proxy(UsbHub.class, this::hubMember);

    /** The root hub's only port */
    private final UsbPort port = proxy(UsbPort.class, this::portMember);

    /** The card reader */
    private final UsbDevice reader = proxy(UsbDevice.class, this::readerMember);

    /** The reader's active configuration */
    private final UsbConfiguration configuration = proxy(UsbConfiguration.class, this::configurationMember);

    /** The configuration's HID interface */
    private final UsbInterface usbInterface = proxy(UsbInterface.class, this::interfaceMember);

    /** The interface's IN interrupt endpoint */
    private final UsbEndpoint endpoint = proxy(UsbEndpoint.class, this::endpointMember);

    /** The endpoint's pipe */
    private final UsbPipe pipe = proxy(UsbPipe.class, this::pipeMember);

    /** The reader's device descriptor */
    private final UsbDeviceDescriptor deviceDescriptor =
            descriptor(UsbDeviceDescriptor.class, "idVendor", (short) 0x1209, "idProduct", (short) 0x0001);

    /** The HID interface's descriptor: a boot keyboard */
    private final UsbInterfaceDescriptor interfaceDescriptor = descriptor(UsbInterfaceDescriptor.class,
            "bInterfaceClass", (byte) 3, "bInterfaceSubClass", (byte) 1, "bInterfaceProtocol", (byte) 1);

    /** The endpoint's descriptor */
    private final UsbEndpointDescriptor endpointDescriptor =
            descriptor(UsbEndpointDescriptor.class, "wMaxPacketSize", (short) REPORT_SIZE);

    /**
     * Creates the bus with the reader attached and starts reading standard input
     */
    public VirtualUsbServices() {
        Thread input = new Thread(this::readInput, "virtual-usb-input");
        input.setDaemon(true);
        input.start();
    }

    /**
     * Does what a line typed on standard input says, on the bus's thread
     * @param line "unplug", "plug", or a card number to swipe (empty for an empty swipe)
     */
    public void type(String line) {
        bus.execute(() -> {
            if (line.equals("unplug")) {
                unplug();
            } else if (line.equals("plug")) {
                attached = true;
                fireServicesEvent(true);
            } else {
                for (char character : line.toCharArray()) {
                    sendReport(Character.isUpperCase(character) ? MODIFIER_LEFT_SHIFT : 0, usage(character));
                }
                sendReport((byte) 0, USAGE_ENTER);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public UsbHub getRootUsbHub() {
        return rootHub;
    }

    /**
     * {@inheritDoc}
     */
    public void addUsbServicesListener(UsbServicesListener listener) {
        servicesListeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeUsbServicesListener(UsbServicesListener listener) {
        servicesListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    public String getApiVersion() {
        return "1.0.2";
    }

    /**
     * {@inheritDoc}
     */
    public String getImpVersion() {
        return "1.0";
    }

    /**
     * {@inheritDoc}
     */
    public String getImpDescription() {
        return "Virtual USB bus with one card reader";
    }

    /**
     * Reads standard input until it ends, one line a command
     */
    private void readInput() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                type(line);
            }
        } catch (IOException e) {
            System.out.println("Virtual USB bus: standard input failed: " + e);
        }
    }

    /**
     * Pulls the reader out: the pending IRPs fail, the pipe's listeners get error events, the port
     * is empty and the services listeners hear of the detached device
     */
    private void unplug() {
        attached = false;
        fail(new UsbException("The card reader has been unplugged"));
        bus.execute(() -> fireServicesEvent(false));
    }

    /**
     * Tells the services listeners that the reader was attached or detached
     * @param attach true for attached
     */
    private void fireServicesEvent(boolean attach) {
        UsbServicesEvent event = new UsbServicesEvent(this, reader);
        for (UsbServicesListener listener : servicesListeners) {
            if (attach) {
                listener.usbDeviceAttached(event);
            } else {
                listener.usbDeviceDetached(event);
            }
        }
    }

    /**
     * The reader sends one key report: it fills the oldest pending IRP and the pipe's listeners get
     * a data event. With no IRP pending, nobody reads and the report is lost.
     * @param modifier the modifier byte
     * @param usage the key's HID usage, 0 for none
     */
    private void sendReport(byte modifier, byte usage) {
        UsbIrp irp = pending.poll();
        if (irp == null) {
            System.out.println("Virtual USB bus: nobody reads the card reader, a key is lost");
            return;
        }
        byte[] report = new byte[REPORT_SIZE];
        report[0] = modifier;
        report[2] = usage;
        int length = Math.min(REPORT_SIZE, irp.getLength());
        System.arraycopy(report, 0, irp.getData(), irp.getOffset(), length);
        irp.setActualLength(length);
        irp.complete();
        UsbPipeDataEvent event = new UsbPipeDataEvent(pipe, irp);
        for (UsbPipeListener listener : pipeListeners) {
            listener.dataEventOccurred(event);
        }
    }

    /**
     * Completes every pending IRP with the exception; the pipe's listeners of this moment get an
     * error event for each, from the bus's thread
     * @param exception the exception the IRPs complete with
     */
    private void fail(UsbException exception) {
        List<UsbIrp> failed = new ArrayList<>();
        for (UsbIrp irp = pending.poll(); irp != null; irp = pending.poll()) {
            irp.setUsbException(exception);
            irp.complete();
            failed.add(irp);
        }
        List<UsbPipeListener> listeners = new ArrayList<>(pipeListeners);
        bus.execute(() -> {
            for (UsbIrp irp : failed) {
                for (UsbPipeListener listener : listeners) {
                    listener.errorEventOccurred(new UsbPipeErrorEvent(pipe, irp));
                }
            }
        });
    }

    /**
     * Returns the HID usage of a letter or digit
     * @param character the character typed
     * @return its usage, or 0 (no key) for another character
     */
    private static byte usage(char character) {
        char lower = Character.toLowerCase(character);
        if (lower >= 'a' && lower <= 'z') {
            return (byte) (0x04 + lower - 'a');
        } else if (character >= '1' && character <= '9') {
            return (byte) (0x1E + character - '1');
        }
        return (byte) (character == '0' ? 0x27 : 0);
    }

    /**
     * The root hub's members
     */
    private Object hubMember(String name, Object[] args) {
        switch (name) {
            case "isUsbHub":
            case "isRootUsbHub":
                return true;
            case "getUsbPorts":
                return Collections.singletonList(port);
            case "getActiveUsbConfigurationNumber":
                return (byte) 1;
            default:
                return unsupported(name);
        }
    }

    /**
     * The port's members
     */
    private Object portMember(String name, Object[] args) {
        switch (name) {
            case "getPortNumber":
                return (byte) 1;
            case "isUsbDeviceAttached":
                return attached;
            case "getUsbDevice":
                return attached ? reader : null;
            default:
                return unsupported(name);
        }
    }

    /**
     * The card reader device's members
     */
    private Object readerMember(String name, Object[] args) {
        switch (name) {
            case "isUsbHub":
                return false;
            case "getParentUsbPort":
                return port;
            case "getManufacturerString":
                return "Virtual card reader";
            case "getUsbDeviceDescriptor":
                return deviceDescriptor;
            case "getActiveUsbConfiguration":
                return configuration;
            default:
                return unsupported(name);
        }
    }

    /**
     * The active configuration's members
     */
    private Object configurationMember(String name, Object[] args) {
        return name.equals("getUsbInterfaces") ? Collections.singletonList(usbInterface) : unsupported(name);
    }

    /**
     * The HID interface's members
     */
    private Object interfaceMember(String name, Object[] args) {
        switch (name) {
            case "getUsbInterfaceDescriptor":
                return interfaceDescriptor;
            case "isActive":
                return true;
            case "isClaimed":
                return claimed;
            case "getNumSettings":
                return 1;
            case "claim":
                // Claiming twice succeeds here; javax.usb's UsbInterface.claim throws
                // UsbClaimException when the interface is already claimed.
                claimed = true;
                return null;
            case "release":
                // Releasing an unclaimed interface also succeeds here, where javax.usb throws
                // UsbClaimException.
                claimed = false;
                return null;
            case "getUsbEndpoints":
                return Collections.singletonList(endpoint);
            default:
                return unsupported(name);
        }
    }

    /**
     * The IN interrupt endpoint's members
     */
    private Object endpointMember(String name, Object[] args) {
        switch (name) {
            case "getDirection":
                return UsbConst.ENDPOINT_DIRECTION_IN;
            case "getUsbPipe":
                return pipe;
            case "getUsbEndpointDescriptor":
                return endpointDescriptor;
            default:
                return unsupported(name);
        }
    }

    /**
     * The endpoint's pipe's members
     */
    private Object pipeMember(String name, Object[] args) {
        switch (name) {
            case "isActive":
                return true;
            case "isOpen":
                return open;
            case "open":
                // Opens even if the interface is not claimed, unlike javax.usb, which throws
                // UsbNotClaimedException.
                open = true;
                return null;
            case "close":
                open = false;
                fail(new UsbAbortException("The pipe has been closed"));
                return null;
            case "abortAllSubmissions":
                fail(new UsbAbortException("The submission has been aborted"));
                return null;
            case "getUsbEndpoint":
                return endpoint;
            case "createUsbIrp":
                return new DefaultUsbIrp();
            case "asyncSubmit":
                // Queued even on a closed pipe, whereas javax.usb's asyncSubmit throws
                // UsbNotOpenException.
                pending.add((UsbIrp) args[0]);
                return null;
            case "addUsbPipeListener":
                pipeListeners.add((UsbPipeListener) args[0]);
                return null;
            case "removeUsbPipeListener":
                pipeListeners.remove(args[0]);
                return null;
            default:
                return unsupported(name);
        }
    }

    /**
     * Members of one javax.usb type, by name
     */
    private interface Members {

        /**
         * Answers a call
         * @param name the method's name
         * @param args the call's arguments, null for none
         * @return the result, null for void
         * @throws Exception what the method declares
         */
        Object call(String name, Object[] args) throws Exception;
    }

    /**
     * Makes a proxy of a javax.usb type whose calls go to the given members; equals, hashCode and
     * toString are those of its identity
     */
    private static <T> T proxy(Class<T> type, Members members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (self, method, args) -> {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    case "toString":
                        return "virtual " + type.getSimpleName();
                    default:
                        return members.call(method.getName(), args);
                }
            }));
    }

    /**
     * Makes a descriptor that answers the given fields
     * @param namesAndValues each field's name followed by its value
     */
    private static <T> T descriptor(Class<T> type, Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return proxy(type, (name, args) -> values.containsKey(name) ? values.get(name) : unsupported(name));
    }

    /**
     * Refuses a member that the controller does not call
     */
    private static Object unsupported(String name) {
        // Any member not served above throws here, where a javax.usb implementation answers it.
        throw new UnsupportedOperationException("The virtual USB bus does not serve " + name);
    }
}
