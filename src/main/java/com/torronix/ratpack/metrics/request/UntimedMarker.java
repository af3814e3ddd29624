package com.torronix.ratpack.metrics.request;

/**
 * Add this to the request context to prevent the request from being timed.
 */
public final class UntimedMarker {

    /**
     * Only the marker's class is looked up, so this single instance serves every request.
     */
    public static final UntimedMarker INSTANCE = new UntimedMarker();

    private UntimedMarker() {
    }

}
