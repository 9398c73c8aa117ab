package com.telteren.RSACrypto;

import gnu.crypto.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.util.regex.Pattern;

/**
 * A partial Base-64 helper class mostly to help with encoding and decoding Java byte[] 
 * into a string.  It does this by using the 
 * <code>gnu.crypto.util.Base64</code> package, removing the newlines that this package
 * leaves in the Base-64 encoded string.
 * <p>
 * To <em>sort of</em> know that a string is Base-64, the string is regex checked against
 * the Base-64 alphabet followed by optional '=' padding characters.  The same is done for
 * the Base-64 variant with the URL and filename safe alphabet, and methods are provided
 * to convert between the two alphabets.
 * </p>
 */
public final class Base64Helper {

    /**
     * Matches strings in the standard Base-64 alphabet with optional trailing '=' padding.
     */
    public static final Pattern VALID_BASE64_PATTERN =
        Pattern.compile("[a-zA-Z0-9+/]+[=]*");

    /**
     * Matches strings in the URL and filename safe Base-64 alphabet with optional
     * trailing '=' padding.
     */
    public static final Pattern VALID_BASE64_URLSAFE_PATTERN =
        Pattern.compile("[a-zA-Z0-9-_]+[=]*");

    /**
     * Generate Base-64 encoding of a byte array and remove the '\n' chars from the
     * encoded string.  Their existence seems to be a fact of using the gnu crypto library.
     * @param bytes the bytes to encode
     * @return the Base-64 encoded string without newlines
     */
    public static String encode(byte[] bytes) {
        // The newlines must go, because VALID_BASE64_PATTERN has no '\n' in its alphabet. Without
        // this step, isBase64 would reject the encoder's multi-line output.
        String str = Base64.encode(bytes);
        str = removeChar(str, '\n');
        return str;
    }

    /**
     * <i>This method assumes the input string is based on a Base-64 code</i> other wise an exception
     * could be thrown.
     * Also no character substitution and Base-64 'fixing' is going to be done.  I want to keep these methods
     * pure; so they do or they don't.
     * Decode String encoded in Base-64 into a <code>byte</code> array.
     * Gnu-Crypto: {@link Base64#decode(String)}
     * 
     * @see com.telteren.RSACrypto.RSACryptoHelper
     * @param str  message String representation of a message.
     * @return A message as a byte array.
     */
    public static byte[] decode(String str) throws UnsupportedEncodingException {
        // Newlines removed by encode are not put back; the string is handed to the library exactly
        // as given.
        return Base64.decode(str);
    }
    
    /**
     * Convert Base-64 to Base-64 URL and Filename safe.  <br>
     * <code>'-_' for those to 63/64th positions and ignore padding.</code><br>
     * @param b64  base-64 encoded string
     * @return string in base-64 URL and filename safe encoding, padding kept as is
     * @throws IllegalArgumentException If not in Base-64 to start with
     */
    public static String base64ToUrlSafe(String b64)
        throws IllegalArgumentException {
        // This checks the alphabet and trailing '=' only. Length is not checked, so an input that
        // is not a multiple of 4 still passes.
        if (!isBase64(b64))
            throw new IllegalArgumentException(
                    "Illegal argument in base64ToUrlSafe.  "
                    + "\"" + b64 + "\""
                    + " is not encoded in Base-64."
                    );
        // Only characters 62 and 63 differ between the alphabets, and '=' padding passes through
        // unchanged, so "ab+/==" becomes "ab-_==".
        String str = b64.replace('+', '-');
        str = str.replace('/', '_');
        return str;
    }
    
    /**
     * Inverse of the above, decode the Web-safe Base-64 into a non-web Base-64.
     * The procedure essentially substitutes characters 62 and 63 with '+' and '/'
     * respectively.
     * @param urlSafeB64 a web-safe string, isBase64UrlSafe must be true else 
     * IllegalArgumentException is thrown.
     * @return The string in Base-64 (panic: must be, may not be) ready to catch an error
     * when decoded.
     * @throws IllegalArgumentException Thrown if URL-Safe Base-64 flavor is not validated
     * with <em>isBase64UrlSafe</em>
     */
    public static String urlSafeToBase64(String urlSafeB64) 
        throws IllegalArgumentException {
        if (!isBase64UrlSafe(urlSafeB64))
            throw new IllegalArgumentException(
                    "Illegal argument in urlSafeToBase64.  "
                    + "\"" + urlSafeB64 + "\""
                    + " is not encoded in a Base-64 with URL and filename "
                        + "safe alphabet."
                    );
        // This reverses base64ToUrlSafe: "ab-_==" becomes "ab+/==". The result has only been
        // checked against the URL-safe pattern, so decode can still fail on it.
        String base64 = urlSafeB64.replace('-', '+');
        base64 = base64.replace('_', '/');
        return base64;
    }
    
    
    /**
     * Test a string with simple patterns: valid base-64 for simple
     * alphabetic interpretation of the Java string.
     * @param str The string to check for some base-64
     * @return true if the string has only characters of the Base-64 alphabet
     * @see Pattern
     */
    public static boolean isBase64(String str) {
        // The pattern requires at least one alphabet character. The empty string and a string made
        // only of '=' therefore return false. A null argument throws from matcher rather than
        // returning false.
        if (VALID_BASE64_PATTERN.matcher(str).matches())
            return true;
        
        return false;
    }
    /**
     * Test a Base-64 encoding which is in URL-Safe encoding some character replacement
     * of the regular Base-64.
     * @param str The string to check if it has some Base-64 alphabet countering.
     * @return true if the string is likely to be Base-64-URL-Safe.
     * @see #isBase64
     */
    public static boolean isBase64UrlSafe(String str) {
        // This has the same rules as isBase64: at least one alphabet character, '=' only at the
        // end, and no length check.
        if (VALID_BASE64_URLSAFE_PATTERN.matcher(str).matches())
            return true;
        
        return false;
    }    
    /**
     * Small test method for this class.
     * @param args not used
     */
    public static void main(String[] args) {
        KeyPair keyPair = RSACryptoHelper.generateKeyPair(1024);
        String publicKey = RSACryptoHelper.encodePublicKey(keyPair.getPublic());
        // Prints -1 when encodePublicKey's result holds no newline, which is what isBase64 needs
        // in order to return true.
        System.out.println(publicKey.indexOf("\n"));
        System.out.println("public key: " + publicKey + "\nis base 64: " + isBase64(publicKey));
    }

    /**
     * Remove a character from a string.
     * @param original the string to remove the char from
     * @param c the char to remove
     * @return the original string with no chars <code>c</code>
     */
    private static String removeChar(String original, char c) {
        // Characters are kept in order and every occurrence of c is dropped. An empty original
        // gives an empty result.
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < original.length(); i++) {
            if ((original.charAt(i)) != c)
                r.append(original.charAt(i));
        }
        return r.toString();
    }
    
}
