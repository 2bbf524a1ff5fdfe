package eu.bridalio.usb;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.MessageConsumer;
import eu.bridalio.net.XletCommander;
import eu.bridalio.net.XletMessageListener;
import eu.bridalio.utils.StringUtils;
import eu.bridalio.utils.ThreadStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

/**
 * Controller for the USB card reader. Communication with the USB device
 * is managed here. Initialisation, sending and reading of data goes here.
 * Correct release of the whole USB  card reader functionality is done
 * here too.
 */
public final class CardReaderController implements Runnable, CardReaderListener, UsbServicesListener,
                                                   MessageConsumer {    
    /**
     * Time to sleep while waiting for Xlet ready state
     */
    private static final int SLEEP_FOR_WAITING_FOR_XLET_READY_STATE = 1000;

    /**
     * Period of time when a new IS_XLET_READY message is sent to the Xlet
     */
    private static final int TIME_FOR_RESEND_READY_QUESTION = 2000;

    /**
     * Period of time when a log message is displayed on the screen when
     * the Xlet is not ready
     */
    private static final int TIME_FOR_LOG_MESSAGE_OUTPUT = 15000;
    
    /**
     * Time on which the running thread stops before next wake-up 
     */ 
    private static final int THREAD_SLEEP_TIME = 1000 * 30;
    
    /**
     * Main controller action: searching for device
     */
    private static final short ACTION_FIND_DEVICE = 1;
    /**
     * Main controller action: reading data from device
     */
    private static final short ACTION_READ_CARDS = 2;
    
    /**
     * The class-local logger instance
     */
    private final Log log = LoggerFactory.getLogger(this);
    
    /** 
     * Status of the thread controller. Status of the card reader controller.  
     */
    private final ThreadStatus status;
    
    /**
     * Current thread action to be taken in the run method
     */
    private volatile short action = ACTION_FIND_DEVICE;

    /**
     * The assigned card reader device
     */
    private UsbReader reader; 

    /**
     * List of card reader listeners
     */
    private List cardListeners = new ArrayList();

    /**
     * List of card ids read by pipe listener but not yet processed
     */
    private Vector cardIds = new Vector();
    
    /**
     * Initialization indicator, proves that the Xlet initialization
     * received ready state from the Xlet side. This means that the Xlet
     * can start processing card ids sent by this card reader controller.
     */
    private boolean xletReady = false;
    
    /**
     * Determines if the card reader is connected and initialized.
     */
    private boolean connected = false;

    /**
     * The inner class for singleton management
     */
    private static class CardReaderControllerHolder {
        /**
         * The holder class is loaded only on the first getInstance call, so the JVM creates the
         * instance lazily and exactly once without explicit locking.
         */
        private static final CardReaderController INSTANCE = 
                                                new CardReaderController();
    }
    
    /**
     * The pointer to the singleton instance
     * @return singleton instance of the card reader controller
     */
    public static CardReaderController getInstance() {
        return CardReaderControllerHolder.INSTANCE;
    }
    
    /**
     * Creates a new instance and initializes it
     */
    private CardReaderController() {
        status = new ThreadStatus();
    }
    
    /**
     * Creates all the neccesarry components to allow card reader work
     */
    public void start() {
        // A second start while the loop runs is ignored; before the worker thread calls
        // setRunning, a second call can still add another thread.
        if (!status.isRunning()) {
            // A new CardReader is created on each start, but registerCardListener only skips an
            // equal listener, so it is added again only if equality says it is distinct.
            registerCardListener(new CardReader());
            log.info("Starting USB card reader");
            new Thread(this).start();
        }    
    }

    /**
     * The main controller cycle, which manages the whole process of reading
     * cards and passing the data to the Xlet.
     */
    public void run() {
        try {
            registerServiceListener();
            status.setRunning();
            // The field keeps its last value when the loop ends, so a restart must begin by
            // searching for a device again.
            action = ACTION_FIND_DEVICE;                        //reset from last termination
            
            log.info("Card reader controller is running");
            
            while (status.isRunning()) {
                switch (action) {
                    case ACTION_FIND_DEVICE:
                        log.trace("A new FIND_DEVICE cycle has been started");
                        // The device search holds the monitor, so it never overlaps
                        // usbDeviceAttached or usbDeviceError, which use the same lock to assign
                        // or clear the reader.
                        synchronized (this) {
                            if (reader == null) {
                                try {
                                    UsbDevice rootHub = getRootHub();
                                    if (rootHub != null) {
                                        log.debug("USB root hub found: " + 
                                                    rootHub.
                                                    getActiveUsbConfigurationNumber());
                                        findBridalioCardReader(rootHub);
                                    } else {
                                        log.error("Cannot locate USB root hub");
                                    }
                                } catch (UsbException exc) {
                                    log.error("Establishing communication " +
                                                "with USB device failed", exc);
                                }
                            }
                            // Wakes any thread waiting on this monitor; the loop itself waits
                            // afterwards anyway.
                            notify();
                        }                        
                        break;
                        
                    default:                            //ACTION_READ_CARDS
                        log.trace("A new READ_CARDS cycle has been started");
                        // Card ids are handed over only in batches. The Xlet is asked for
                        // readiness again for every batch, because the flag is reset first.
                        if (cardIds.size() != 0) {
                            // Registering as consumer before the question is sent means a quick
                            // XLET_READY reply is not missed.
                            XletMessageListener.getListener().
                                    registerConsumer(this);
                            
                            setXletReady(false);
                            XletCommander.sendMessage("IS_XLET_READY", 
                                            StringUtils.getClassName(this));

                            // Blocks this thread until XLET_READY arrives or terminate is called.
                            // Meanwhile no device search runs. Ids not handed over stay queued.
                            waitForXlet();

                            while (isXletReady() && cardIds.size() != 0) {
                                // The Vector is filled from the pipe listener's thread, so
                                // remove(0) takes the oldest id, one call at a time.
                                String cardId = (String) cardIds.remove(0);
                                if (cardId.length() > 0) {
                                    for (int i = 0; i < cardListeners.size(); i++) {
                                        CardReaderListener usbDL = 
                                                (CardReaderListener) 
                                                        cardListeners.get(i);
                                        usbDL.onCardNumber(cardId);
                                    }
                                } else {
                                    log.warn("An empty card string detected!");
                                }
                            }
                            
                            XletMessageListener.getListener().
                                    unregisterConsumer(this);
                        }
                        
                        break;
                }
                synchronized (this) {
                    try {      
                        // The wait ends early through notify from onCardNumber, usbDeviceAttached
                        // or terminate. Otherwise the loop wakes every 30 s and checks the action
                        // again. It is skipped when terminate was called while the loop was busy.
                        if (status.isRunning()) {
                            wait(THREAD_SLEEP_TIME);
                        }
                    } catch (InterruptedException e) {
                        log.warn("Card reader controller thread has been interrupted");
                    }
                }
            }
           
        } catch (Exception e) {
            log.error("Exception stopped card reader controller", e);
        } finally {
            log.info("Removing service listeners");
            unregisterServiceListener();
            unregisterCardListeners();
            
            log.info("Stopping USB card reader");
            // A reader that is already releasing is left alone, so release is not started a second
            // time.
            if (reader != null && !reader.isReleasing()) {
                removeReader();
            }    
            
            // setStopped is what terminate waits for through waitOnStatus.
            status.setStopped();
            log.info("Card reader controller is stopped");
        }
    }
    
    /**
     * Looks in the USB tree until finds known card reader is and adds
     * it to the controller
     * @param rootHub
     * @throws UsbException
     */
    private void findBridalioCardReader(UsbDevice rootHub) throws UsbException {
        // The reader field is set as a side effect of the recursive search. If it is still null,
        // no suitable device was accepted and the action stays FIND_DEVICE.
        findDevicesAndHubs(rootHub);
        if (reader != null) {
            log.info("The BridaLio USB Card Reader device is initialized ");
            action = ACTION_READ_CARDS;
            connected = true;
        }
    }

    /**
     * Return the USB root hub (controller). Connected card reader
     * will be searched on it.
     * @return rootHub the root hub (controller), null in any error case
     */
    private UsbHub getRootHub() {
        UsbServices usbServ = null;        
        try {
            usbServ = UsbHostManager.getUsbServices();
        } catch (UsbException e) {
            log.error("Getting USB service failed", e);
            return null;
        } catch (SecurityException e) {
            log.error("Getting USB service failed", e);
            return null;
        }
        
        try {
            // getUsbServices succeeded here, so usbServ is non-null at this point.
            return usbServ.getRootUsbHub();
        } catch (UsbException e) {
            log.error("Getting USB root hub failed", e);
        } catch (SecurityException e) {
            log.error("Getting USB root hub failed", e);
        }
        
        return null;
    }
    
    /**
     * Recursively iterates through all devices and hubs connected to 
     * the USB controller in order to find our card reader.
     * @param device
     * @throws UsbException
     */
    private void findDevicesAndHubs(UsbDevice device) throws UsbException {
        // Every non-hub device is treated as a candidate, and with several devices the last
        // accepted one wins, because addDevice releases the previous one.
        if (!device.isUsbHub()) {
            log.info("A new USB device has been found on port " + 
                        device.getParentUsbPort().getPortNumber());
            // isCardReaderConnected returns true for any device whose descriptors can be read;
            // vendor and product IDs are only logged, not compared.
            if (isCardReaderConnected(device)) {
                //we have found our card reader
                log.info("Found card reader on the port " + 
                            device.getParentUsbPort().getPortNumber());
                addDevice(device);
            } else { //this is not our card reader
                log.warn("The connected USB device is not a regular card reader!");
            }
        } else {
            // We have found a USB hub, we should search directly connected devices
            // as well as indirectly connected devices
            log.debug("Device is USB hub.");
            UsbHub usbHub = (UsbHub) device;
            if (usbHub.isRootUsbHub()) {
                log.debug("Searching on virtual root USB hub");
            } else {
                log.debug("Searching on USB hub");
            }
            // Iterate over all devices connected to the hub.
            List usbPorts = usbHub.getUsbPorts();
            for (int i = 0; i < usbPorts.size(); i++) {
                UsbPort port = (UsbPort) usbPorts.get(i);
                // Ignore a port if there is nothing connected to it.
                if (!port.isUsbDeviceAttached()) {
                    log.debug("UsbPort " + port.getPortNumber() + 
                                " does not have attached any device");
                } else {
                    // Recursion follows nested hubs, so depth equals the hub nesting level of the
                    // bus.
                    findDevicesAndHubs(port.getUsbDevice());
                }
            }
        }
    }
    
    /**
     * The implementation of interface CardReaderListener, only saves 
     * the card string. Real processing is implemented in the main cycle.
     */
    public void onCardNumber(String cardNum) {
        log.debug("Received a new card number " + cardNum);
        // The add happens outside the lock, which is fine because the Vector synchronizes itself;
        // notify still needs the monitor.
        cardIds.add(cardNum);
        synchronized (this) {
            notify();
        }
    }
    
    /**
     * Add a new USB card reader device to be watched
     * @param device
     * @throws UsbException
     */
    private void addDevice(UsbDevice device) throws UsbException {        
        
        // Guards against two readers holding one device: the old one is released before it is
        // replaced.
        if (reader != null) {
            log.warn("Previous card reader has not been unregistered");
            reader.release();
        }          
    
        // Each setup step below that fails releases the partial reader and resets the field to
        // null. The next FIND_DEVICE cycle then tries again from scratch.
        reader = new UsbReader(device, this);

        if (!reader.prepareDeviceInterface()) {
            reader.release();
            reader = null;
            throw new UsbException("Reader cannot be used due to " +
                                        "failure on interface");
        }
        
        if (!reader.registerPipeListener()) {
            reader.release();
            reader = null;
            throw new UsbException("Reader cannot be used due to " +
                                        "failure on pipe");
        }
        
        if (!reader.initializeReading()) {
            reader.release();
            reader = null;
            throw new UsbException("Reader cannot be used due to failure " +
                                        "on initialization of reading");
        }
    }
    
    /**
     * Obtains and logs the manufacturer string, vendor ID and product ID
     * of a found USB device. Returns true if the information could be read,
     * otherwise false.
     * @param usbDevice to check
     * @return true if the device information could be read
     */
    private boolean isCardReaderConnected(UsbDevice usbDevice) {
         if (usbDevice == null) return false;
         try {
            String manString = usbDevice.getManufacturerString();
            
            int vendorId = usbDevice.getUsbDeviceDescriptor().
                                            idVendor();
            int productId = usbDevice.getUsbDeviceDescriptor().
                                        idProduct();
            
            log.info("Information on the USB device added: manufacturer " +
                "string = " + manString + ", vendor ID = " + 
                Integer.toHexString(vendorId) + ", product ID = " + 
                Integer.toHexString(productId));
            
            return true;
         
         } catch (UnsupportedEncodingException e) {
             log.error("Cannot get manufacturer string from the device on the port " 
                             + usbDevice.getParentUsbPort().getPortNumber(), e);
         } catch (UsbDisconnectedException e) {
             log.error("Cannot get manufacturer string from the device on the port " 
                             + usbDevice.getParentUsbPort().getPortNumber(), e);
         } catch (UsbException e) {
             log.error("Cannot get manufacturer string from the device on the port " 
                             + usbDevice.getParentUsbPort().getPortNumber(), e);
         }
         return false;
    }
    
    /**
     * Completely release the encapsulated USB card reader and sets it
     * to null, clean the object for the next action.
     */
    private void removeReader() {
        if (reader == null) return;

        if (!reader.release()) {
            log.error("USB device cannot be released correctly");
        } else {
            log.debug("USB device has been released successfully");
        }                    
        // The reference is cleared even when release fails, so the next search can attach a fresh
        // reader.
        reader = null;
        
        connected = false;
    }
    
    /**
     * Register listener for the new card number
     * @param listener CardReaderListener which will process the card String
     */
    public void registerCardListener(CardReaderListener listener) {
        // Duplicates are checked with equals, so the same listener instance is never called twice
        // per card.
        if (!cardListeners.contains(listener)) {
            cardListeners.add(listener);
        } else {
            log.info("USB data listener is already registered");
        }
    }
    
    /**
     * Remove attached card listeners from this controller, after
     * this call, no card listeners will receive any messages
     */
    public void unregisterCardListeners() {
        cardListeners.clear();
    }
    
    /**
     * Registers service listener for attaching USB devices. This listener
     * is how we recieve messages from the USB system about attached
     * devices.
     */
    private void registerServiceListener() {
        try {
            UsbServices usbServices = UsbHostManager.getUsbServices();
            log.debug("Adding a new service listener");
            // Without this, hot-plugged readers are found only by the periodic search, which does
            // not run again once READ_CARDS is active.
            usbServices.addUsbServicesListener(this);
            log.debug("A new service listener registered");
        } catch (UsbException e) {
            log.error("Registration of USB service listener failed", e);
        } catch (SecurityException e) {
            log.error("Registration of USB service listener failed", e);
        }
    }
    
    /**
     * Removes the service listener used for attaching USB devices. After
     * this is called, no messages about attached or detached USB devices
     * will be received. 
     */
    private void unregisterServiceListener() {
        try {
            UsbServices usbServices = UsbHostManager.getUsbServices();
            usbServices.removeUsbServicesListener(this);            
        } catch (UsbException e) {
            log.error("Unregistration of USB service listener failed", e);
        } catch (SecurityException e) {
            log.error("Unregistration of USB service listener failed", e);
        }
    }

    /**
     * Implementation of interface UsbServicesListener, reacts to the 
     * occurence of an attach event. The device coming with an event is
     * checked and if it is our card reader, it gets initialized.
     */
    public void usbDeviceAttached(UsbServicesEvent event) {
        log.info("A new USB event about attached device");        
        UsbDevice dev = event.getUsbDevice();
        // Attach events arrive on the USB services thread. The lock stops them racing with the
        // main loop's own search over the reader field.
        synchronized (this) {
            if (reader == null) {
                if (dev != null) {
                    try {
                        // A successful search switches the action to READ_CARDS; notify below
                        // wakes the loop so it does not wait the full 30 s.
                        findBridalioCardReader(dev);
                    } catch (UsbException e) {
                        log.error("Establishing communication " +
                                    "with USB device failed", e);
                    }
                } else {
                    log.error("The attached event contains no device");
                }
            } else {
                log.debug("Card reader already assigned, the attached event ignored");
            }
            notify();            
        }
    }

    /**
     * Implementation of interface UsbServicesListener, reacts to the 
     * occurence of a detach event. In this case, no action is taken
     * as error get reported through usbDeviceError method.
     */
    public void usbDeviceDetached(UsbServicesEvent event) {
        log.debug("A new USB event about detached device. No action will be performed.");
    }


    /**
     * This method is called when an error occurs on the USB pipe and tries
     * to re-initialize device, that means release USB reader and try to
     * connect it to the system again. 
     */
    public synchronized void usbDeviceError() {
            log.error("An error has been detected, " +
                                            "releasing USB card reader");
            if (reader != null) {
                if (!reader.releaseReaderAndPrepareToReconnect()) {
                    log.error("USB device cannot be released correctly");
                } else {
                    log.debug("USB device has been released successfully");
                }  
                // Cleared even if release failed, so a reconnect is not blocked by a half-released
                // reader.
                reader = null;
                
                connected = false;
            } else {
                log.error("USB has been already released, the error event ignored.");
            }

            if (action != ACTION_FIND_DEVICE) { 
                log.debug("USB device detached while in READ_CARDS mode");
                action = ACTION_FIND_DEVICE;
            }                        
    }
    
    /**
     * Stop the card reader controller and all its internals. When the object
     * is initialized, the termination is guaranteed.
     * @throws InterruptedException, if the waiting thread is interrupted
     */
    public void terminate() throws InterruptedException {
        log.debug("Request to stop the card reader controller...");
        if (status.isRunning()) {
            // Setting stopping makes the loop condition false, and notify cuts short the up-to-30
            // s wait.
            status.setStopping();
        
            synchronized (this) {
                notify();
            }

            log.debug("Waiting for the card reader controller to stop...");
            // Blocks until run's finally block reports stopped.
            status.waitOnStatus(ThreadStatus.STOPPED);
        }
        log.info("The card reader controller is stopped...");
    }
    
    /**
     * The implementation of message consumer interface
     * @param message
     * @return if the consumer accepts the message
     */
    public boolean isAccepted(String message) {
        // The argument is the prefix, not the literal: "XLET" and the empty string are accepted
        // too, because both are prefixes of the two replies.
        return 
        "XLET_READY".startsWith(message) ||
        "XLET_NOT_READY".startsWith(message);
    }

    /**
     * The implementation of message consumer interface
     * @param message
     */
    public void consume(String message) {
        // Any prefix of "XLET_READY", including "XLET", marks the Xlet ready; XLET_NOT_READY is
        // accepted but changes nothing.
        if ("XLET_READY".startsWith(message)) {
            setXletReady(true);
        } 
    }
    
    
    /**
     * Returns boolean indicator that Xlet is ready
     * @return
     */
    private synchronized boolean isXletReady() {
        return xletReady;
    }
    
    /**
     * Sets the boolean indicator that Xlet is ready
     * @param isXletReady
     */
    private synchronized void setXletReady(boolean isXletReady) {
        xletReady = isXletReady;
    }

    /**
     * Waits until the Xlet is ready for processing, or until the controller is
     * asked to stop. While waiting, a log
     * message is written every TIME_FOR_LOG_MESSAGE_OUTPUT and the
     * IS_XLET_READY question is resent once more than
     * TIME_FOR_RESEND_READY_QUESTION has passed since the last log message.
     */
    private void waitForXlet() {
        long startTime = System.currentTimeMillis();

        long lastLogMessage = System.currentTimeMillis();

        try {
            // The short first sleep gives the first IS_XLET_READY reply time to arrive before the
            // loop checks.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for Xlet");
        }

        while (!isXletReady() && status.isRunning()) {
             // Inspection for not sending the messages too often
            if (System.currentTimeMillis() - lastLogMessage > 
                                            TIME_FOR_LOG_MESSAGE_OUTPUT) {
                 log.debug("Xlet is not ready for " 
                          + ((System.currentTimeMillis() - startTime) / 1000));
                 lastLogMessage = System.currentTimeMillis();
            }

             // Inspection for not sending the messages too often
            if (System.currentTimeMillis() - lastLogMessage > 
                                            TIME_FOR_RESEND_READY_QUESTION) {
                 XletCommander.sendMessage("IS_XLET_READY", 
                                 StringUtils.getClassName(this));            
            }

            try {
                Thread.sleep(SLEEP_FOR_WAITING_FOR_XLET_READY_STATE);
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for Xlet ready state");
            }
        }
    }
    
    /**
     * Determine whether a card reader is succesfully initialized. 
     * Care must be taken when sending messages to xlet in a belief that
     * all cards will be processed safely as the card reader could have been
     * released before the messages get processed.
     * @return connected
     */
    public boolean isConnected() {
        return connected;
    }

}
