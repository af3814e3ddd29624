package com.torronix.enterprise.java.time;

import java.time.Duration;

public final class Durations {

    private Durations() {
    }

    /**
     * The duration, or zero for a negative one (e.g. when a clock stepped back).
     */
    public static Duration normalize(Duration duration) {
        return duration.isNegative() ? Duration.ZERO : duration;
    }

    /**
     * The duration as a limit: a positive duration is kept, zero or negative mean no limit ({@code null}).
     */
    public static Duration toDuration(Duration limit) {
        return limit.isZero() || limit.isNegative() ? null : limit;
    }

}
