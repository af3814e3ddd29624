package com.torronix.scan.eventstream.read;

import com.torronix.enterprise.java.Preconditions;
import com.torronix.scan.agent.serialization.scan.events.EventType;
import com.torronix.scan.agent.serialization.scan.events.VersionedEventType;

import java.util.Comparator;

public final class BuildEventMetadata implements Comparable {

    /**
     * Sentinel value given to the actual timestamp if no actual timestamp is known.
     */
    public static final long NO_ACTUAL_TIMESTAMP = Long.MIN_VALUE;

    /**
     * Orders by timestamp, then by ordinal; two events equal on both compare as 0 even when type
     * or sizes differ.
     */
    private static final Comparator<BuildEventMetadata> ORDER = Comparator.comparingLong((BuildEventMetadata e) -> e.timestamp)
        .thenComparingInt((BuildEventMetadata e) -> e.ordinal);

    /** Timestamp assigned to an event. */
    public final long timestamp;

    /** Actual timestamp of an event, or {@link #NO_ACTUAL_TIMESTAMP} if there is none. */
    public final long actualTimestamp;

    /** Ordinal assigned to an event. */
    public final int ordinal;

    /** Type of associated event. */
    public final EventType eventType;

    /** Size of payload data in bytes. */
    public final int dataSize;

    /** Size of header data in bytes. */
    public final int headerSize;

    /**
     * Only the unversioned event type is kept; the version is dropped.
     */
    public BuildEventMetadata(long timestamp, long actualTimestamp, int ordinal, VersionedEventType eventType, int dataSize, int headerSize) {
        this(timestamp, actualTimestamp, ordinal, eventType.eventType(), dataSize, headerSize);
    }

    /**
     * All timestamp checks run before any field is set; ordinal and the two sizes are not checked.
     */
    public BuildEventMetadata(long timestamp, long actualTimestamp, int ordinal, EventType eventType, int dataSize, int headerSize) {
        // Timestamp cannot be negative
        Preconditions.checkArgument(timestamp >= 0, () -> "timestamp must be >= 0. But eventType '" + eventType + "' has '" + timestamp + "'");
        // Actual timestamp is optional, 0 does not indicate absence of value
        Preconditions.checkArgument((actualTimestamp >= 0) || (actualTimestamp == NO_ACTUAL_TIMESTAMP), () -> "actualTimestamp must be >= 0. But eventType '" + eventType + "' has '" + actualTimestamp + "'");
        // Actual timestamp must differ from timestamp
        Preconditions.checkArgument(actualTimestamp != timestamp, () -> "actualTimestamp must be different from timestamp. But eventType '" + eventType + "' has '" + actualTimestamp + "'");

        this.timestamp = timestamp;
        this.actualTimestamp = actualTimestamp;

        this.ordinal = ordinal;

        this.eventType = eventType;

        this.dataSize = dataSize;
        this.headerSize = headerSize;
    }

    /**
     * False only for the sentinel value.
     */
    public boolean hasActualTimestamp() {
        return actualTimestamp != NO_ACTUAL_TIMESTAMP;
    }

    /**
     * Always 44, whatever this instance's dataSize or headerSize.
     */
    public static int getFixedSize() { return 8 + 8 + 4 + 4 + 4 + 16; }

    public int compareOrder(BuildEventMetadata o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BuildEventMetadata that = (BuildEventMetadata) o;

        if (timestamp != that.timestamp) return false;
        if (actualTimestamp != that.actualTimestamp) return false;
        if (ordinal != that.ordinal) return false;
        if (dataSize != that.dataSize) return false;
        if (!eventType.equals(that.eventType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of each long into the int hash.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (actualTimestamp ^ (actualTimestamp >>> 32));
        result = 31 * result + ordinal;
        result = 31 * result + eventType.hashCode();
        // headerSize is left out, as in equals.
        result = 31 * result + dataSize;

        return result;
    }

    @Override
    public String toString() {
        // The actual timestamp is left out of the text when it is the sentinel.
        return "BuildEventMetadata{" +
            "timestamp=" + timestamp +
            (actualTimestamp == NO_ACTUAL_TIMESTAMP ? "" : (", actualTimestamp=" + actualTimestamp)) +
            ", ordinal=" + ordinal +
            ", eventType=" + eventType +
            ", dataSize=" + dataSize +
            ", headerSize=" + headerSize +
            '}';
    }

    @Override
    public int compareTo(Object o) {
        // An argument of another class throws ClassCastException; null throws NullPointerException
        // inside the comparator.
        return compareOrder((BuildEventMetadata) o);
    }
}
