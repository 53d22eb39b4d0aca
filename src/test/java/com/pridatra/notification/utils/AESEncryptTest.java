/*
 * Checks that AESEncrypt round-trips non-ASCII text with a key of arbitrary length.
 */
package com.pridatra.notification.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESEncryptTest {
    @Test
    public void roundTripNeedsTheSameKey() {
        String text = "{\"title\":\"¡Buenos días! 早上好\"}";
        String encrypted = AESEncrypt.encrypt(text, "a key of any length at all");

        assertNotEquals(text, encrypted);
        assertEquals(text, AESEncrypt.decrypt(encrypted, "a key of any length at all"));
        // A wrong key gives null rather than throwing or returning altered text.
        assertNull(AESEncrypt.decrypt(encrypted, "another key"));
    }
}
