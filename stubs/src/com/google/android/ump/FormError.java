// Stand-in for Google UMP consent (user-messaging-platform: not served, and it needs Google Play services and
// Google's consent server, so it can't be had here). FormError: the error a consent call may report; the stand-in's calls never fail.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
