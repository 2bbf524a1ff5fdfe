/*
 * Drives one USB card reader through the javax.usb API: it claims an active interface of the
 * device, opens the pipe of that interface's first endpoint with a SafeQPipeListener attached,
 * then submits a read buffer sized to the endpoint's maximum packet. Calls must go in order:
 * prepareDeviceInterface, then registerPipeListener, then initializeReading, each needing the
 * fields set by the step before it. Either release path clears the pipe, listener and interface
 * through dispose, while keeping the device and data consumer, so the same reader can run the
 * sequence again.
 */
package eu.bridalio.usb;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbPipe;
import javax.usb.util.UsbUtil;

import jp.co.ricoh.dsdk.util.usb.JavaxUsbUtil;

final class UsbReader {

    private final Log log = LoggerFactory.getLogger(this);

    private final UsbDevice device;
    private UsbPipe pipe;
    private UsbInterface usbInterface;
    /**
     * Built in registerPipeListener for the current pipe; initializeReading submits buffers
     * through it.
     */
    private SafeQPipeListener pipeListener;
    /**
     * Handed to each new SafeQPipeListener; dispose keeps it, so later listeners deliver to the
     * same consumer.
     */
    private CardReaderListener dataConsumer;
    /**
     * Set at the start of each release path and cleared by dispose, which both paths run in a
     * finally block, so it is true only while a release is under way.
     */
    private boolean releasing = false;

    public UsbReader(UsbDevice device, CardReaderListener dataConsumer) {
        this.device = device;
        this.dataConsumer = dataConsumer;
    }

    /**
     * Returns true once an interface is held, which registerPipeListener needs; returns false when
     * no configuration is active, no interface is active, or the claim fails.
     */
    boolean prepareDeviceInterface() {
        UsbConfiguration usbConf = device.getActiveUsbConfiguration();
        if (usbConf != null) {
            if (device.getParentUsbPort() != null) {
                log.info("-> UsbConfiguration for the device on the port " + device.getParentUsbPort().getPortNumber() + " returned");
            } else {
                log.info("-> UsbConfiguration for the device doesn't have parent port.");
            }
            log.trace("Getting device USB interfaces");
            List interf = usbConf.getUsbInterfaces();

            if (device.getParentUsbPort() != null) {
                log.info("-> UsbConfiguration for the device on the port " + device.getParentUsbPort().getPortNumber() + " has " + interf.size() + " interfaces");
            } else {
                log.info("-> UsbConfiguration for the root USB device doesn't have parent port has " + interf.size() + " interfaces");
            }

            for (int i = 0; i < interf.size(); i++) {
                try {
                    UsbInterface usbInterface = (UsbInterface) interf.get(i);
                    UsbInterfaceDescriptor desc = usbInterface.getUsbInterfaceDescriptor();

                    log.info("--> UsbInterface[" + i + "] with class: " + desc.bInterfaceClass() + ", subclass: " + desc.bInterfaceSubClass() + ", protocol: " + desc.bInterfaceProtocol() + ", active: " + usbInterface.isActive() + ", claimed: " + usbInterface.isClaimed());
                    // Only the first active interface is tried: its claim result is returned
                    // directly, so a failed claim does not move on to later interfaces.
                    if (usbInterface.isActive()) {
                        return claimInterface(usbInterface);
                    }
                } catch (Exception e) {
                    // An exception while reading one interface is logged and the loop goes on to
                    // the next one.
                    log.error("Exception occurred: ", e);
                }
            }

        } else {
            log.debug("None of UsbConfigurations is active");
        }
        return false;
    }

    private boolean claimInterface(UsbInterface usbInterface) {
        try {
            // An interface that is already claimed is stored without claiming it again, so release
            // will still reset and release it later.
            if (usbInterface.isClaimed()) {
                log.info("--> Interface with number " + usbInterface.getNumSettings() + " is already claimed");
                this.usbInterface = usbInterface;
                return true;
            } else {
                log.info("--> Received active setting interface with number " + usbInterface.getNumSettings());
                usbInterface.claim(new UsbInterfacePolicy() {

                    // Returning true tells javax.usb to take the interface even if something else
                    // already holds it.
                    public boolean forceClaim(UsbInterface usbInterface) {
                        return true;
                    }
                });
                this.usbInterface = usbInterface;
                log.info("--> Interface with setting number " + usbInterface.getNumSettings() + " claimed.");
                return true;
            }
        } catch (UsbException ex) {
            log.error("Claiming interface failed", ex);
        } catch (UsbDisconnectedException ex) {
            log.error("Claiming interface failed as the device has been disconnected", ex);
        }
        return false;
    }

    /**
     * Requires a successful prepareDeviceInterface, since it reads the endpoints of the stored
     * interface.
     */
    boolean registerPipeListener() {
        try {
            List endPoints = usbInterface.getUsbEndpoints();
            // only the first endpoint is used
            for (int j = 0; j < endPoints.size(); j++) {

                UsbEndpoint endP = (UsbEndpoint) endPoints.get(j);
                log.info("----> EndPoint [" + j + "] with direction: " + endP.getDirection());

                pipe = endP.getUsbPipe();

                log.info("------> Pipe of EndPoint is active: " + pipe.isActive() + ", open: " + pipe.isOpen());
                // The listener is attached before the pipe is opened, so it is in place for any
                // event once the pipe opens.
                pipeListener = new SafeQPipeListener(dataConsumer, pipe);
                pipe.addUsbPipeListener(pipeListener);

                if (!pipe.isOpen()) {
                    pipe.open();
                    log.info("------> Pipe active: " + pipe.isActive() + ", open: " + pipe.isOpen());
                }

                // Returning inside the loop ends after the first endpoint; an interface with no
                // endpoints skips the loop and returns false.
                return true;

            }
        } catch (UsbException e) {
            log.error("Opening pipe and registration of pipe listener failed", e);
        } catch (UsbDisconnectedException e) {
            log.error("Opening pipe and registration of pipe listener failed as the device has been disconnected", e);
        }

        return false;
    }

    /**
     * Requires a successful registerPipeListener, because both the pipe and its listener are read
     * here.
     */
    boolean initializeReading() {
        // UsbUtil.unsignedInt reads the descriptor's short as unsigned, so a wMaxPacketSize of 64
        // gives a 64-byte buffer.
        int bufferSize = UsbUtil.unsignedInt(pipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize());
        log.info("------> Pipe buffer with size " + bufferSize + " created.");
        try {
            pipeListener.submitBuffer(bufferSize);
            return true;
        } catch (UsbException e) {
            log.error("Reading data failed", e);
        } catch (UsbDisconnectedException e) {
            log.error("Reading data failed as the device has been disconnected", e);
        }
        return false;
    }

    /**
     * Returns false if closing, resetting or releasing throws a UsbException or
     * UsbDisconnectedException; the state is cleared in either case.
     */
    boolean release() {
        try {
            releasing = true;
            try {
                if (pipeListener != null) {
                    // The listener is removed before close(), so the closing pipe does not report
                    // events to it, and also when the pipe never opened.
                    log.info("Removing pipe listener...");
                    pipe.removeUsbPipeListener(pipeListener);
                    if (pipe.isOpen()) {
                        log.info("Closing the pipe...");
                        pipe.close();
                    }
                }
            } finally {
                if (usbInterface != null) {
                    // The interface is reset before it is released, and only when one was stored,
                    // even when closing the pipe failed.
                    JavaxUsbUtil.reset(usbInterface);
                    usbInterface.release();
                }
            }
            return true;
        } catch (UsbException ex) {
            log.error("USB interface cannot be released", ex);
        } catch (UsbDisconnectedException ex) {
            log.error("Unable to reset USB Interface, interface is disconnected.", ex);
        } finally {
            // Runs on success and on failure, so the fields are always cleared and the releasing
            // flag reset.
            dispose();
        }
        return false;
    }

    /**
     * Unlike release, this path only stops reading on an open pipe: it neither removes the
     * listener nor closes the pipe before the interface is reset and released.
     */
    boolean releaseReaderAndPrepareToReconnect() {
        log.debug("Releasing reader and bus...");
        try {
            releasing = true;
            if (pipeListener != null) {
                if (pipe.isOpen()) {
                    pipeListener.stopReading();
                }
            }
            if (usbInterface != null) {
                log.debug("Releasing interface...");
                JavaxUsbUtil.reset(usbInterface);
                usbInterface.release();
            }
            return true;
        } catch (UsbException ex) {
            log.error("USB interface cannot be released", ex);
        } catch (UsbDisconnectedException ex) {
            log.error("Unable to reset USB Interface, interface is disconnected.", ex);
        } finally {
            dispose();
        }
        return false;
    }

    /**
     * Lets other code tell whether a release is running at that moment.
     */
    boolean isReleasing() {
        return releasing;
    }

    /**
     * Logs the last pipe and interface state, then forgets them and the pipe listener. dataConsumer
     * is kept.
     */
    void dispose() {
        // The final state is logged before the references are dropped, because it cannot be read
        // afterwards.
        if (pipe != null) {
            log.info("------> Pipe is active: " + pipe.isActive() + ", open: " + pipe.isOpen());
        }
        if (usbInterface != null) {
            log.info("------> UsbInterface is active: " + usbInterface.isActive() + ", claimed: " + usbInterface.isClaimed());
        }
        pipe = null;
        pipeListener = null;
        usbInterface = null;
        releasing = false;
    }
}
