package eu.bridalio.usb;

import eu.bridalio.logger.Logger;

import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.UsbUtil;

import jp.co.ricoh.dsdk.util.EnergyControl;

/**
 * Pipe listener for SafeQ card reader. The main responsibility for
 * this listener is to read data from the data pipe and send them to 
 * the assigned CardReaderListener for further processing or send
 * message about an USB error to card reader controller.
 *
 */
final class SafeQPipeListener implements UsbPipeListener {
    
    /**
     * Subsystem name of the log messages. The last argument of Logger.writeMessage is a level; 4
     * is used for errors, and 1 and 2 for detail messages.
     */
    private static final String SUBSYS = "SQPipeList";
    
    /**
     * Maximum number of miliseconds IRP wait for complete is allowed to block
     */
    private static final int MAX_IRP_WAIT_FOR_COMPLETE = 2000;

    /**
     * Internal data storage
     */
    private StringBuffer data = new StringBuffer();

    /**
     * Listener receiving the card numbers read from the pipe
     */
    private CardReaderListener dataConsumer;
  
    /**
     * Indicates if the listener should stop reading to close
     */
    private volatile boolean stopReading = false;
    
    /**
     * The connected pipe object
     */
    private final UsbPipe pipe;
    
    /**
     * The current IRP
     */
    private volatile UsbIrp irp;

    /**
     * Create new SafeQ pipe listener
     * @param dataConsumer assigned card reader listener
     * @param pipe the pipe to read from
     */ 
    SafeQPipeListener(CardReaderListener dataConsumer, UsbPipe pipe) {
        this.dataConsumer = dataConsumer;
        this.pipe = pipe;
    }

    /**
     * For each event data byte is passed to the method readByte. 
     * It is expected that data come in chunks of packets.
     */
    public void dataEventOccurred(UsbPipeDataEvent event) 
    {           
        // After stopReading, incoming data is dropped and no new IRP is submitted, so the read
        // chain ends.
        if(isStopReading()) {
            Logger.writeMessage("Reading from pipe in pipe listener is stopped", SUBSYS, 2);
            return;
        }
        byte[] buffer = getBytes(event);
        readBytes(buffer);
        try 
        {
            // Each data event submits one new IRP of the same size, which keeps exactly one read
            // pending; without it, reading stops after the first packet.
            submitBuffer(buffer.length);
        } catch (UsbException ex)
        {
            Logger.writeMessage("Reading data failed in pipe listener", SUBSYS, 4, ex);
            stopReading();
        } catch (UsbDisconnectedException e) {
            Logger.writeMessage("USB was disconnected while reading data in "
            		+ "pipe listener", SUBSYS, 4, e);
            stopReading();
        }
    } //dataEventOccurred(UsbPipeDataEvent)
    
    /**
     * As some error events occur, the USB is disconnected and the card
     * reader controller gets notified about this event.
     */
    public void errorEventOccurred(UsbPipeErrorEvent event) 
    {
        Logger.writeMessage("Pipe error event occurred in pipe listener", 
        		SUBSYS, 4, event.getUsbException());
        // stopReading is volatile, so it is read here without the lock. Errors caused by aborting
        // during shutdown are not passed on, so they do not start a reconnect.
        if (!stopReading) {
        	CardReaderController.getInstance().usbDeviceError();
        } else {
            Logger.writeMessage("Pipe error event will not be handled as the listener is being disposed", 
            		SUBSYS, 1);
        }
    } //errorEventOccurred(UsbPipeErrorEvent)

    /**
     * After storing the IRP into internal variable this method
     * asynchronously submit the data to the USB device. Writes a log 
     * messages if the pipe is not available.
     * @param bufferSize the IRP size
     * @throws UsbException if a submission errors
     */
    synchronized void submitBuffer(int bufferSize) throws UsbException {
        // This returns silently without throwing, so a closed pipe simply ends the read chain.
        if (pipe == null || !pipe.isOpen()) {
            Logger.writeMessage("Unable to send IRP buffer, provided pipe is null or closed", 
            	SUBSYS, 4);
            return;
        }
        UsbIrp newIrp = pipe.createUsbIrp();
        newIrp.setData(new byte[bufferSize]);

        // Remember the current IRP.
        irp = newIrp;

        pipe.asyncSubmit(newIrp);    
    }
    
    /**
     * Stops listening on the pipe, thus the pipe is closed.
     * Cleanup the listener to prevent any possible unexpected situation.
     */
    synchronized void stopReading() {
        // The flag is set before the abort, so data and error events caused by the abort are
        // ignored.
        stopReading = true;
        if (pipe == null || !pipe.isOpen()) {
            return;
        }
        
        try {
            Logger.writeMessage("Aborting pipe submissions...", SUBSYS, 2);
            pipe.abortAllSubmissions();
            
            if( irp != null 
                && !irp.isComplete()) {
                Logger.writeMessage("Waiting for current IRP to complete [" + 
                    "isComplete=" + irp.isComplete() + 
                    ", isException=" + irp.isUsbException() + 
                    "]", SUBSYS, 1);
    
                // Waits at most 2 s, so shutdown cannot hang on an IRP that never completes.
                irp.waitUntilComplete(MAX_IRP_WAIT_FOR_COMPLETE);
            }

            Logger.writeMessage("Removing pipe listener...", SUBSYS, 2);
            pipe.removeUsbPipeListener(this);

            Logger.writeMessage("Closing the pipe...", SUBSYS, 2);
            pipe.close();
        } catch (UsbException e) {
            Logger.writeMessage("Unable to close the USB pipe on the error event", 
            		SUBSYS, 4, e);
        }
    }

    /**
     * Read the complete buffer content
     * @param buffer the data received from the USB reader
     */
    private void readBytes(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            // Zero bytes are padding in the fixed-size HID report and carry no key.
            if (buffer[i] != 0) {
                readByte(buffer[i]);
            }
        }
    }


    /**
     * Read a single byte from the USB reader and translates it to 
     * a character. If it is the enter character, the resulted card ID 
     * <code>String</code> is passed to the data consumer. When the byte 
     * is part of ID, it is just stored. Escape characters are ignored, 
     * to prevent format problems.
     * @param singleByte the byte to read
     */
    private void readByte(byte singleByte) {

        if (UsbHIDTranslation.isEnter(singleByte)) {
            Logger.writeMessage("------> Data: '" + data + "' len: " + data.length(), 
            		SUBSYS, 2);
            // The id is passed on at Enter even when it is empty; the controller logs empty ids
            // and drops them.
            dataConsumer.onCardNumber(data.toString());
            data = new StringBuffer("");
        } else if (UsbHIDTranslation.isReaderLetter(singleByte)) {
            data.append(UsbHIDTranslation.translateChar(singleByte));            
        } else if (UsbHIDTranslation.isEscapeChar(singleByte)) {
            // escape characters are ignored
        } else {
            char character = UsbHIDTranslation.translateChar(singleByte);
            if (character == 0) {
                Logger.writeMessage("------> Read data is not visible character " + 
                		UsbUtil.toHexString(singleByte), SUBSYS, 1);
            } else {
                Logger.writeMessage("------> Read character " + character, SUBSYS, 1);
            }            
        }
    }

    /**
     * Returns bytes read from the reader. A locking is implemented
     * here to prevent concurrent energy change.
     * @param event pipe data event received from the USB device
     * @return a byte array of data read from the pipe
     */
    private byte[] getBytes(UsbPipeDataEvent event) {
        byte[] buffer;
        EnergyControl ec = EnergyControl.getInstance();
        // The lock may be null, and then no unlock is attempted; the data is read either way.
        Object lock = ec.lock();
        try {
            buffer = event.getData();
        } finally {
            if (lock != null) {
                ec.unlock(lock);
            }
        }
        return buffer;
    }

    /**
     * Returns stop reading indicator
     * @return
     */
    private synchronized boolean isStopReading() {
        return stopReading;
    }
} //class SafeQPipeListener
