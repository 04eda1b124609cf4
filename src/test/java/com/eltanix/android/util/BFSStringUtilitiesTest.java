/*
 * Checks decoding of engine text from UTF-32LE bytes: a round trip, null for null input, and null
 * for three bytes, which are short of one four-byte unit.
 */
package com.eltanix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.Test;

public class BFSStringUtilitiesTest {

    @Test
    public void engineTextDecodesFromUtf32LittleEndianOrNull() {
        // The ä and the surrogate pair cover a character outside ASCII and a code point above
        // U+FFFF, each one four-byte unit in UTF-32.
        String text = "Ninjä \uD83E\uDD77 jump";
        assertEquals(text, BFSStringUtilities.stringFromUTF32LEBytes(text.getBytes(Charset.forName("UTF-32LE"))));
        assertNull(BFSStringUtilities.stringFromUTF32LEBytes(null));
        assertNull(BFSStringUtilities.stringFromUTF32LEBytes(new byte[] { 'a', 0, 0 }));
    }
}
