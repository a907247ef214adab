// Stand-in for Google UMP consent (user-messaging-platform: not served, and it needs Google Play services and
// Google's consent server, so it can't be had here). FormError: the error a consent call may report; the stand-in's calls never fail,
// and the app reads nothing from it, so it has no members.
package com.google.android.ump;

/**
 * The SDK's FormError gives an error code and a message; this stub has neither.
 */
public class FormError {
}
