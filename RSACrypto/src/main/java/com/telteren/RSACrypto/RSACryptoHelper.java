package com.telteren.RSACrypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * RSA helper: makes key pairs with the JDK's key pair generator and encodes public keys
 * through {@link Base64Helper}.
 */
public final class RSACryptoHelper {

    /**
     * Generate an RSA key pair.
     * @param bits the key size in bits, e.g. 1024
     * @return the new key pair
     */
    public static KeyPair generateKeyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Sizes the provider does not accept throw InvalidParameterException, which is
            // unchecked and is not caught here.
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform supports RSA, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encode a public key into a Base-64 string without newlines.
     * @param key the public key
     * @return the Base-64 encoding of the key's encoded bytes
     */
    public static String encodePublicKey(PublicKey key) {
        // Newlines are removed by Base64Helper.encode, so the result passes isBase64.
        return Base64Helper.encode(key.getEncoded());
    }
}
