package jp.co.ricoh.dsdk.util.usb;

import javax.usb.UsbInterface;

/**
 * Stand-in for the printer platform's javax.usb helper. The virtual USB bus has no hardware state
 * to reset, so reset does nothing.
 */
public final class JavaxUsbUtil {

    /**
     * Only static members
     */
    private JavaxUsbUtil() {
    }

    /**
     * Resets an interface before it is released; nothing to do on the virtual bus
     * @param usbInterface the interface to reset
     */
    public static void reset(UsbInterface usbInterface) {
    }
}
