package eu.bridalio.usb;

/**
 * Receives the card numbers read from the card reader.
 */
public interface CardReaderListener {

    /**
     * Called with each card number read
     * @param cardNum the card number, empty for an empty swipe
     */
    void onCardNumber(String cardNum);
}
