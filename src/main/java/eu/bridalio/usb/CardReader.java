package eu.bridalio.usb;

import eu.bridalio.net.XletCommander;
import eu.bridalio.utils.StringUtils;

/**
 * The card listener that the controller registers on start: it hands each card number on to the
 * Xlet.
 */
final class CardReader implements CardReaderListener {

    /**
     * Sends the card number to the Xlet as CARD_NUMBER:number
     * @param cardNum the card number
     */
    public void onCardNumber(String cardNum) {
        // The Xlet receives only the line, e.g. CARD_NUMBER:1234; the class name is just logged.
        XletCommander.sendMessage("CARD_NUMBER:" + cardNum, StringUtils.getClassName(this));
    }
}
