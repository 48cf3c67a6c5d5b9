package com.firebase.client.utilities;

import com.firebase.client.FirebaseException;

public class Validation {

    /**
     * A null key passes. An empty key, or one holding . $ # [ ] / or an ASCII control character,
     * throws.
     */
    public static void validateNullableKey(String key) throws FirebaseException {
        if (key == null) {
            return;
        }
        boolean valid = key.length() > 0;
        for (int i = 0; valid && i < key.length(); i++) {
            char c = key.charAt(i);
            valid = ".$#[]/".indexOf(c) < 0 && c > 0x1f && c != 0x7f;
        }
        if (!valid) {
            throw new FirebaseException("Invalid key: " + key + ". Keys must be non-empty and cannot contain '/', '.', '#', '$', '[', ']' or control characters");
        }
    }
}
