package com.torronix.ratpack.appmeta.version;

/**
 * Which program, at which version, did something.
 */
public final class ApplicationIdentity {

    public final String version;

    public ApplicationIdentity(String version) {
        this.version = version;
    }
}
