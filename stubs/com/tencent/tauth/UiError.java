/*
 * Stand-in for the QQ SDK's UiError, which no registry serves: only what the app calls.
 */
package com.tencent.tauth;

public class UiError {
    private final String mMessage;

    public UiError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
