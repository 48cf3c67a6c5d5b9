package com.firebase.client;

/**
 * An error reported by the server, with a code and a message.
 */
public class FirebaseError {

    public static final int PERMISSION_DENIED = -3;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    /**
     * Makes the error for a status that the server answered instead of "ok".
     */
    public static FirebaseError fromStatus(String status) {
        if ("permission_denied".equals(status)) {
            return new FirebaseError(PERMISSION_DENIED, "This client does not have permission to perform this operation");
        }
        return new FirebaseError(UNKNOWN_ERROR, "The server answered: " + status);
    }

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
