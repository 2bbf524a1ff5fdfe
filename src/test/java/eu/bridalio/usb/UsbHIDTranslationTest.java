package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The HID key usages that make up a card number.
 */
public class UsbHIDTranslationTest {

    /**
     * Enter and keypad Enter end a card number; Escape is neither Enter nor part of the number
     */
    @Test
    public void enterAndEscapeAreRecognised() {
        assertTrue(UsbHIDTranslation.isEnter((byte) 0x28));
        assertTrue(UsbHIDTranslation.isEnter((byte) 0x58));
        // Escape, 0x29, sits right after Enter and must not count as Enter.
        assertFalse(UsbHIDTranslation.isEnter((byte) 0x29));
        assertTrue(UsbHIDTranslation.isEscapeChar((byte) 0x29));
        assertFalse(UsbHIDTranslation.isReaderLetter((byte) 0x29));
        // The reader-letter range ends at 0x27, so Enter and Escape just past it are excluded.
        assertFalse(UsbHIDTranslation.isReaderLetter((byte) 0x28));
    }

    /**
     * Letters and digits are reader letters and translate to their unshifted characters
     */
    @Test
    public void lettersAndDigitsTranslate() {
        assertTrue(UsbHIDTranslation.isReaderLetter((byte) 0x04));
        assertTrue(UsbHIDTranslation.isReaderLetter((byte) 0x27));
        // 0x03 is just below 'a', the first usage with a character.
        assertFalse(UsbHIDTranslation.isReaderLetter((byte) 0x03));
        assertEquals('a', UsbHIDTranslation.translateChar((byte) 0x04));
        assertEquals('z', UsbHIDTranslation.translateChar((byte) 0x1D));
        // Digits start at 1: 0x1E is '1' and '0' comes last, at 0x27.
        assertEquals('1', UsbHIDTranslation.translateChar((byte) 0x1E));
        assertEquals('0', UsbHIDTranslation.translateChar((byte) 0x27));
        // 0x38 is the last usage in the table.
        assertEquals('/', UsbHIDTranslation.translateChar((byte) 0x38));
    }

    /**
     * A byte without a character, such as a modifier or a usage past the table, translates to 0
     */
    @Test
    public void byteWithoutCharacterTranslatesToZero() {
        assertEquals(0, UsbHIDTranslation.translateChar((byte) 0x02));
        // 0x39 is one past the table's end.
        assertEquals(0, UsbHIDTranslation.translateChar((byte) 0x39));
        // 0xE1 is negative as a byte; it is read unsigned and lands past the table.
        assertEquals(0, UsbHIDTranslation.translateChar((byte) 0xE1));
    }
}
