/*
 * Unchecked exception the library throws for invalid URLs, queries or values.
 */
package com.firebase.client;

public class FirebaseException extends RuntimeException {

    public FirebaseException(String message) {
        super(message);
    }
}
