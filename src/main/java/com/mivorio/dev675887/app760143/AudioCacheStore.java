/*
 * Lets callers work with the cache through this interface alone. Every call takes a track uri, and
 * StatusListener receives each status update with the uri and its new state. In AudioCacheMap,
 * setters create the record and getters return defaults.
 */
package com.mivorio.dev675887.app760143;

/**
 * The audio cache as AudioCacheService and AudioCacheMap expose it: cache items by track uri, the
 * cache folder and file names, and a listener told of status changes.
 */
public interface AudioCacheStore {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(StatusListener listener);

    void setItemPosition(String uri, int pos);

    /**
     * Sets position and state together; AudioCacheMap tells the listener only when the state
     * actually changes.
     */
    void setItemState(String uri, int pos, CacheItem.CacheState state);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean isComplete);

    boolean containsItem(String uri);

    boolean isComplete(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getDisplayName(String uri);

    String createFileName(String uri);
}
