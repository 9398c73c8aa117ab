/*
 * Unit tests for the Base-64 helper and the RSA helper. They cover a byte round trip with no line
 * break, conversion between the standard and URL-safe alphabets and rejection of the wrong
 * alphabet, and the alphabet checks on empty, padding-only and mid-string padding input. They also
 * check that an encoded public key decodes back to the key's bytes, and capture System.out to read
 * what the helper's main method prints.
 */
package com.telteren.RSACrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;

import org.junit.Test;

public class Base64HelperTest {

    @Test
    public void encodeHasNoNewlineAndDecodesBack() throws Exception {
        // 300 bytes hold every byte value (the cast wraps 256..299 to 0..43) and encode to 400
        // characters, past the 76-character lines of MIME-style encoders.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        String encoded = Base64Helper.encode(bytes);
        assertEquals(-1, encoded.indexOf('\n'));
        assertTrue(Base64Helper.isBase64(encoded));
        assertArrayEquals(bytes, Base64Helper.decode(encoded));
    }

    @Test
    public void urlSafeConversionsBothWays() {
        // Only '+' and '/' are swapped for '-' and '_'; the '=' padding is kept in both
        // directions.
        assertEquals("ab-_==", Base64Helper.base64ToUrlSafe("ab+/=="));
        assertEquals("ab+/==", Base64Helper.urlSafeToBase64("ab-_=="));
    }

    @Test(expected = IllegalArgumentException.class)
    public void base64ToUrlSafeRejectsUrlSafeAlphabet() {
        Base64Helper.base64ToUrlSafe("ab-_");
    }

    @Test(expected = IllegalArgumentException.class)
    public void urlSafeToBase64RejectsStandardAlphabet() {
        Base64Helper.urlSafeToBase64("ab+/");
    }

    @Test
    public void alphabetChecks() {
        // Both checks reject empty input, padding alone, and '=' before the end.
        assertFalse(Base64Helper.isBase64(""));
        assertFalse(Base64Helper.isBase64("=="));
        assertFalse(Base64Helper.isBase64("ab=cd"));
        assertFalse(Base64Helper.isBase64UrlSafe(""));
        assertFalse(Base64Helper.isBase64UrlSafe("=="));
        assertFalse(Base64Helper.isBase64UrlSafe("ab=cd"));
    }

    @Test
    public void encodedPublicKeyIsBase64OfTheKey() throws Exception {
        KeyPair keyPair = RSACryptoHelper.generateKeyPair(1024);
        String publicKey = RSACryptoHelper.encodePublicKey(keyPair.getPublic());
        assertTrue(Base64Helper.isBase64(publicKey));
        // The decoded bytes must equal the key's encoding exactly, not merely be valid Base-64.
        assertArrayEquals(keyPair.getPublic().getEncoded(), Base64Helper.decode(publicKey));
    }

    @Test
    public void mainPrintsTheKeyWithoutNewline() {
        // Restored in finally so a failing main does not leave later tests printing into the
        // buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Base64Helper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break style; a line break inside the printed key would push the
        // third expected line out of place.
        String[] lines = printed.toString().split("\\R");
        assertEquals("-1", lines[0]);
        assertTrue(lines[1].startsWith("public key: MI"));
        assertEquals("is base 64: true", lines[2]);
    }
}
