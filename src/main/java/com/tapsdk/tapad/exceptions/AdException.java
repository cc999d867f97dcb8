/*
 * An unchecked exception that carries a numeric code and the request's uuid and requestId beside
 * the message, so a failed ad request can be traced.
 */
package com.tapsdk.tapad.exceptions;

/**
 * An ad request that reached the server but brought back no usable ad.
 */
public class AdException extends RuntimeException {
    public final int code;
    public final String uuid;
    public final String requestId;

    public AdException(int code, String message, String uuid, String requestId) {
        super(message);
        this.code = code;
        this.uuid = uuid;
        this.requestId = requestId;
    }
}
