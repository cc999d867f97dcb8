/*
 * An unchecked exception for a failed request, carrying a code, a longer description and optional
 * TrackBackData that ties the failure to one ad request.
 */
package com.tapsdk.tapad.internal.network.exception;

import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * A failed request: the HTTP status or an error code, the message, and a longer description such as
 * the response body.
 */
public class NetworkException extends RuntimeException {
    public final int code;
    public final String description;
    public final TrackBackData trackBackData;

    public NetworkException(int code, String message, String description) {
        // This form leaves trackBackData null, so readers must check it before use.
        this(code, message, description, null);
    }

    public NetworkException(int code, String message, String description, TrackBackData trackBackData) {
        super(message);
        this.code = code;
        this.description = description;
        this.trackBackData = trackBackData;
    }
}
