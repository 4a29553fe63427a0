/*
 * Holds one track's cache record as plain public fields that callers read and change directly,
 * with no checks or locking.
 */
package com.mivorio.dev675887.app760143;

/**
 * One entry of the audio cache: where the track's file is kept, the saved playback position,
 * whether the file is completely downloaded, and the entry's current state.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * Starts as "" rather than null, so an item from empty() has a non-null path before any file
     * is given.
     */
    public String path = "";
    public int position;
    public boolean complete;
    public CacheState state = CacheState.NONE;

    /** A new item that is not cached: no path, position 0, not complete, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
