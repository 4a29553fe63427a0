/*
 * Keeps per-track cache records in a LinkedHashMap keyed by uri and offers three views of the same
 * data: the store calls the service makes, a binary file form for the saver and loader, and a
 * Parcel form for intents. Setters create a record on first touch through item(), while getters
 * never add one and answer with defaults instead. Status setters update the record and capture the
 * listener while holding the lock, then call the listener after releasing it. A listener that
 * calls back into the map, or one that blocks, therefore never holds up other threads waiting on
 * the map.
 */
package com.mivorio.dev675887.app760143;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheStore behind AudioCacheService: cache items by track uri, in insertion order.
 * It is Parcelable so it can travel in the saver's and loader's intents (the listener is not
 * parcelled), and writeTo/readFrom hold the file format both of them use. The methods are
 * synchronized because CacheScanTask and the saver use the map off the main thread; the listener
 * is called outside the lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order in which records were first added; writeTo and writeToParcel
     * follow that order, so a round trip keeps it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Neither writeTo nor writeToParcel writes it, so a map read back from a file or a parcel
     * starts with no listener.
     */
    private StatusListener listener;

    /** The held item for uri, added first if the map does not hold one. */
    private CacheItem item(String uri) {
        // Callers must hold the lock. Every caller does, except readFrom and the parcel creator,
        // which fill a new map that no other thread can see yet.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item returned for an unknown uri is not stored, so a lookup never grows the
        // map, and changes made to that returned item do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Not synchronized, because it reads no map state.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev675887.app760143/cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemPosition(String uri, int pos) {
        item(uri).position = pos;
    }

    @Override
    public void setItemState(String uri, int pos, CacheItem.CacheState state) {
        // Stays null unless the state really changes, so setting the same state twice tells the
        // listener once; the position is stored either way.
        StatusListener toTell = null;
        synchronized (this) {
            CacheItem item = item(uri);
            item.position = pos;
            if (item.state != state) {
                item.state = state;
                toTell = listener;
            }
        }
        if (toTell != null)
            toTell.onStatusChanged(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        StatusListener toTell;
        synchronized (this) {
            // Unlike setItemState, this tells the listener even when the status is unchanged.
            item(uri).state = status;
            toTell = listener;
        }
        if (toTell != null)
            toTell.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setComplete(String uri, boolean isComplete) {
        item(uri).complete = isComplete;
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isComplete(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri counts as not complete.
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Returns an empty string rather than null, both for an unknown uri and for a record
        // without a path.
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getDisplayName(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return segment != null ? segment : "";
    }

    /**
     * A path in the cache folder named by the MD5 of the uri, plus the extension of the uri's last
     * path segment when it has a short alphanumeric one, so the same uri always gets the same file.
     */
    @Override
    public String createFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lower-case hex digits, masked with 0xff so negative
            // bytes do not sign-extend, which gives 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b & 0xff));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
        String segment = getDisplayName(uri);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            if (extension.matches("[A-Za-z0-9]{1,5}"))
                name.append('.').append(extension);
        }
        return new File(getCachePath(), name.toString()).getPath();
    }

    /** The file format: the item count, then per item uri, path, position, complete, state name. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null path is written as "", so after a file round trip the record holds "" rather
            // than null; getFilePath returns "" in both cases.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.position);
            out.writeBoolean(item.complete);
            // States are stored by constant name, so renaming or removing a CacheState constant
            // makes existing files fail in readFrom.
            out.writeUTF(item.state.name());
        }
        // Only flushes; closing the stream is left to the caller, as AudioCacheSaver does with
        // try-with-resources.
        out.flush();
    }

    /** Reads what writeTo wrote; a short, negative-count or unknown-state input is an IOException. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count is checked only for being negative. A count larger than the data just reads
        // until the input ends, and readUTF or readInt then throw EOFException.
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Bad cache item count " + count);
        for (int i = 0; i < count; i++) {
            // A uri repeated in the input keeps its first place in the order, and its fields take
            // the later values.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.position = in.readInt();
            item.complete = in.readBoolean();
            String state = in.readUTF();
            try {
                // valueOf throws IllegalArgumentException for a name that is not in CacheState;
                // converting it to IOException makes the loader report ERROR.
                item.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + state);
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Unlike writeTo, the path is written as it is, so null survives a parcel round trip.
            dest.writeString(item.path);
            dest.writeInt(item.position);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel wrote them.
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.position = source.readInt();
                item.complete = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
