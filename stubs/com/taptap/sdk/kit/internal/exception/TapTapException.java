// Stand-in for the TapTap SDK's error (the sign-in service is not part of this project).
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}
