/*
 * Stand-in for the old Facebook Android SDK's DialogError: a dialog that could not be shown.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
