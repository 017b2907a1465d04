package com.dorbefen.locationmanager.data;

/** Which log entries to read: those logged between start and end (ms), oldest first. */
public class SQLQuery {
    public final long start;
    public final long end;

    private SQLQuery(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Selects every entry: timestamps from 0 through Long.MAX_VALUE, inclusive.
     */
    public static SQLQuery create() {
        return new SQLQuery(0, Long.MAX_VALUE);
    }
}
