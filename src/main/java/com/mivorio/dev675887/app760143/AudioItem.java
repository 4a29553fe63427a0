/*
 * Holds a track's source and display text in public mutable fields and defines two kinds of
 * sameness. isSame compares only uri and type, to decide whether the same track is meant; equals
 * and hashCode compare every field. The Parcel form writes the seven fields as strings in one
 * fixed order, with the type written by its constant name. The private Parcel constructor reads
 * them back in that same order.
 */
package com.mivorio.dev675887.app760143;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it comes from (uri and type), what to show for it (title,
 * description) and the metadata found while playing it (artist, album, year). Parcelable, since
 * it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the word is how the track types array names it. */
    public enum Type {
        /**
         * LIVE_STREAM's word is "stream" and LOCAL's word is "file", both different from the
         * constant names; fromName accepts either spelling.
         */
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("stream"), PODCAST("podcast"), LOCAL("file");

        private final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type for a word of the track types array (or a constant's name), null when none. */
        public static Type fromName(String name) {
            if (name != null) {
                String trimmed = name.trim();
                for (Type type : values()) {
                    // Matching ignores case and surrounding spaces, so " Stream " and
                    // "live_stream" both give LIVE_STREAM.
                    if (type.word.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        // The type was written with name(), which fromName also accepts; a null or unknown string
        // leaves the type null.
        this.type = Type.fromName(in.readString());
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** True when the uri is an http or https address. */
    public boolean isRemote() {
        // Decided by the uri text, not by type: a PODCAST or LIVE_STREAM at an https address
        // counts as remote too, and a null uri does not.
        String lower = this.uri == null ? "" : this.uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only remote audio files can be downloaded; live streams and feeds cannot. */
    public boolean isDownloadable() {
        return this.type == Type.REMOTE;
    }

    /** Both null, or the same uri and type. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Title, description and the metadata fields are ignored, so an item whose artist was
        // filled in during playback is still the same track.
        return ObjectsUtil.equal(a.uri, b.uri) && a.type == b.type;
    }

    /**
     * One spelling for two spellings of one source: trimmed, scheme and host lower-cased, the
     * scheme's default port and a trailing slash dropped.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        int schemeEnd = result.indexOf("://");
        // Requires a non-empty scheme before "://"; text like "://x", or a plain file name, skips
        // straight to the trailing-slash step.
        if (schemeEnd > 0) {
            String scheme = result.substring(0, schemeEnd).toLowerCase(Locale.US);
            int authorityStart = schemeEnd + 3;
            int authorityEnd = authorityStart;
            // The authority ends at the first '/', '?' or '#', or at the end of the text.
            while (authorityEnd < result.length() && "/?#".indexOf(result.charAt(authorityEnd)) < 0) {
                authorityEnd++;
            }
            String authority = result.substring(authorityStart, authorityEnd);
            // Without user info, lastIndexOf gives -1, which leaves userInfo empty and hostPort
            // the whole authority; user info keeps its case.
            int at = authority.lastIndexOf('@');
            String userInfo = authority.substring(0, at + 1);
            String hostPort = authority.substring(at + 1).toLowerCase(Locale.US);
            if (("http".equals(scheme) && hostPort.endsWith(":80"))
                    || ("https".equals(scheme) && hostPort.endsWith(":443"))) {
                hostPort = hostPort.substring(0, hostPort.lastIndexOf(':'));
            }
            result = scheme + "://" + userInfo + hostPort + result.substring(authorityEnd);
        }
        // The length check keeps a lone "/" intact. Only one trailing slash is dropped, so "a//"
        // becomes "a/".
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** A placeholder that matches no track. */
    public static AudioItem emptyItem() {
        // isSame still treats two of these placeholders as the same, since both have an empty uri
        // and type ASSET.
        return new AudioItem("", "", "", Type.ASSET);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsUtil.equal(this.uri, other.uri) && ObjectsUtil.equal(this.title, other.title)
                && ObjectsUtil.equal(this.description, other.description) && ObjectsUtil.equal(this.artist, other.artist)
                && ObjectsUtil.equal(this.album, other.album) && ObjectsUtil.equal(this.year, other.year) && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items hash alike; a null field
        // adds 0.
        int hash = 17;
        for (Object field : new Object[]{this.uri, this.title, this.description, this.artist, this.album,
                this.year, this.type}) {
            hash = 31 * hash + (field == null ? 0 : field.hashCode());
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // Written by name and read back through fromName, which accepts names as well as words.
        dest.writeString(this.type == null ? null : this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
