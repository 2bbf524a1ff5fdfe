package eu.bridalio.usb;

/**
 * Translates the key usages of HID keyboard reports (the HID usage tables, keyboard page) that the
 * card reader sends.
 */
final class UsbHIDTranslation {

    /**
     * First usage with a character: the letter a
     */
    private static final int FIRST_USAGE = 0x04;

    /**
     * Unshifted characters of the usages from FIRST_USAGE to 0x38, in order
     */
    private static final String CHARACTERS =
            "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\#;'`,./";

    /**
     * Only static members
     */
    private UsbHIDTranslation() {
    }

    /**
     * Tells whether the usage is Enter or keypad Enter
     * @param usage the key usage
     * @return true for 0x28 and 0x58
     */
    static boolean isEnter(byte usage) {
        // Both values are below 0x80, so comparing the signed byte is exact.
        return usage == 0x28 || usage == 0x58;
    }

    /**
     * Tells whether the usage is a letter or a digit, the keys a card number is made of
     * @param usage the key usage
     * @return true from 0x04 (a) to 0x27 (0)
     */
    static boolean isReaderLetter(byte usage) {
        // 36 usages: 0x04 to 0x1D are a to z, 0x1E to 0x26 are 1 to 9, and 0x27 is 0.
        return usage >= FIRST_USAGE && usage <= 0x27;
    }

    /**
     * Tells whether the usage is Escape
     * @param usage the key usage
     * @return true for 0x29
     */
    static boolean isEscapeChar(byte usage) {
        return usage == 0x29;
    }

    /**
     * Returns the unshifted character of the usage, letters in lower case
     * @param usage the key usage
     * @return the character, or 0 for a usage outside 0x04 to 0x38
     */
    static char translateChar(byte usage) {
        // Reads the byte unsigned: 0xE1 gives index 221, past the 53 characters, so 0. Example:
        // 0x1E gives index 26, which is '1'; 0x28 gives '\n'.
        int index = (usage & 0xFF) - FIRST_USAGE;
        if (index < 0 || index >= CHARACTERS.length()) {
            return 0;
        }
        return CHARACTERS.charAt(index);
    }
}
