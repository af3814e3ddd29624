/*
 * Keeps the ordered file records the manifest reads, with every method holding the object's lock.
 * A file is appended as started, then replaced by a completed record when it finishes, and
 * metadata always goes onto whichever record is last in the list.
 */
package com.torronix.develocity.kubernetes.client.supportbundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The files the actions of a generation wrote, in order, as the manifest lists them.
 */
public final class ActionLog {

    private final List<ActionRecord> records = new ArrayList<>();

    synchronized void started(String path) {
        records.add(new ActionRecord(path, ActionRecord.Status.STARTED, null, List.of()));
    }

    synchronized void completed(String path, long durationMillis) {
        int last = lastIndexOf(path);
        // The newest record with the same path is removed and a completed record is appended at
        // the end, keeping that record's metadata. For example, [a started, b started] becomes [b
        // started, a completed]. With no earlier record, a completed record with no metadata is
        // just appended.
        List<EntryMetadata> metadata = last < 0 ? List.of() : records.remove(last).metadata();
        records.add(new ActionRecord(path, ActionRecord.Status.COMPLETED, durationMillis, metadata));
    }

    /**
     * Adds the metadata to the last file written.
     */
    synchronized void addMetadata(EntryMetadata metadata) {
        if (!records.isEmpty()) {
            // Records are immutable, so the last one is replaced by a copy whose metadata list has
            // the new entry; on an empty list the metadata is dropped.
            ActionRecord last = records.removeLast();
            List<EntryMetadata> all = new ArrayList<>(last.metadata());
            all.add(metadata);
            records.add(new ActionRecord(last.path(), last.status(), last.durationMillis(), List.copyOf(all)));
        }
    }

    public synchronized List<ActionRecord> records() {
        return List.copyOf(records);
    }

    private int lastIndexOf(String path) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).path().equals(path)) {
                return i;
            }
        }
        return -1;
    }
}
