package com.torronix.scan.agent.serialization.scan.serializer.kryo;

public final class BitFlags {

    private BitFlags() {
    }

    /**
     * Whether the bit (0 is the lowest) is set in the flags.
     */
    public static boolean isSet(short flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }
}
