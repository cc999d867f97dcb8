/*
 * An immutable value holding the request id, uuid and ad id, attached to a NetworkException to
 * trace the failure.
 */
package com.tapsdk.tapad.model.entities;

/**
 * Identifies the ad request that a failure belongs to.
 */
public class TrackBackData {
    public final String requestId;
    public final String uuid;
    public final long adId;

    public TrackBackData(String requestId, String uuid, long adId) {
        this.requestId = requestId;
        this.uuid = uuid;
        this.adId = adId;
    }
}
