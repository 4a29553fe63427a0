/*
 * An immutable value holding a stream's status fields. Every field is final and the title is never
 * null, so one empty instance can be shared and compared against instead of passing null.
 */
package com.mivorio.dev675887.app760143;

/**
 * What a Shoutcast server's status page (/7.html) says about its live stream: whether it is on
 * air, its listener counts, bitrate and current song title. MetadataTask reads it for the Track
 * info dialog; empty() is the shared "nothing known" value that fillTrackInfo compares against.
 */
public final class StreamMetadata {

    /**
     * All counts are 0 and the title is "", so code that reads it needs no special case beyond
     * comparing with empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Unlike the counts, the title is read only through its getter, which always returns the
     * null-free value the constructor stored.
     */
    private final String songTitle;

    /** The values in the order of the status page's fields; a null title is stored as "". */
    public StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Storing "" for null means getSongTitle never returns null, so callers can call isEmpty
        // or equals on it directly.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared instance meaning "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song title, "" when none. */
    public String getSongTitle() {
        return this.songTitle;
    }
}
