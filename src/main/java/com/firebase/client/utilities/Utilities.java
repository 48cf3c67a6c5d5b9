/*
 * Hashing helper used for node hashes.
 */
package com.firebase.client.utilities;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

    /**
     * Lower-case hex SHA-1 of the string's UTF-8 bytes.
     */
    public static String sha1HexDigest(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(input.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two digits, so
                // the result is always 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one so callers need no catch.
            throw new RuntimeException("Missing SHA-1 MessageDigest provider.", e);
        }
    }
}
