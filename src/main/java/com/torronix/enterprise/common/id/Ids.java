package com.torronix.enterprise.common.id;

import java.util.UUID;

public final class Ids {

    private Ids() {
    }

    /**
     * A new random id, e.g. to tell apart the leases of a client in logs.
     */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

}
