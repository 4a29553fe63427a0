/*
 * Holds a screen's tracks and the position of the current one. next() and previous() share move(),
 * which walks either the items in order or shuffleOrder, and wraps only with ALL_TRACKS. Builder
 * makes a playlist from parallel track arrays and may fetch podcast feeds on a worker thread,
 * while another thread can stop it through cancel(). PlaylistFile turns a playlist to JSON and
 * back, and the copy constructor makes a stopped copy of a loaded one. currentIndex is always -1
 * or a valid item index, and shuffleOrder must be a permutation of the item indexes or move()
 * rebuilds it.
 */
package com.mivorio.dev675887.app760143;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and how to advance through them (sequential
 * or shuffled, with or without repeat). Builder makes one from the track arrays, expanding
 * podcast feeds into their episodes; PlaylistFile saves one as JSON and reads it back.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SourceType { AUTOMATIC }

    /** Why the player moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The same instance goes to every caller of getDefault(), and its fields are public, so a
     * change made through one caller is seen by all.
     */
    private static final Playlist DEFAULT = new Playlist();

    public String id;
    public String title;
    public String activityClass;
    /** The playlist's folder in assets, which asset tracks are relative to. */
    public String folder;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public SourceType sourceType = SourceType.AUTOMATIC;
    /**
     * A playlist made directly holds no feed to expand until a builder or a loaded file says
     * otherwise.
     */
    public Builder.ExpandState expandState = Builder.ExpandState.NOT_EXPANDABLE;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, walked by previous() and next() in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Not copied by the file constructor and not saved to JSON, so every copy and every loaded
     * playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public long createdAt;
    public String tag;
    public String description;
    public String extras;
    /**
     * Kept at -1 or a valid index: setCurrentIndex checks the range, and move() sets only indexes
     * that came from the play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** A copy of the playlist read from the file, stopped. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist source = file.playlist;
        if (source == null) {
            throw new IllegalArgumentException("The playlist file holds no playlist");
        }
        this.id = source.id;
        this.title = source.title;
        this.activityClass = source.activityClass;
        this.folder = source.folder;
        this.mode = source.mode;
        this.repeatMode = source.repeatMode;
        this.sourceType = source.sourceType;
        this.expandState = source.expandState;
        // New lists, so adding or removing items here does not change the file's playlist; the
        // AudioItem objects themselves are the same ones.
        this.items = new ArrayList<>(source.items);
        this.shuffleOrder = new ArrayList<>(source.shuffleOrder);
        this.createdAt = source.createdAt;
        this.tag = source.tag;
        this.description = source.description;
        this.extras = source.extras;
        // Set last so the index is checked against the copied items. A saved index 5 with 3 items
        // leaves no current track.
        this.setCurrentIndex(source.currentIndex);
    }

    /** One shared empty playlist. */
    public static Playlist getDefault() {
        return DEFAULT;
    }

    /** True when the context's track types array holds a podcast feed, which must be expanded. */
    public static boolean isExpandable(Context context) {
        // Reads the track types array of whatever resources the context has, so the answer depends
        // on the screen or configuration passed in.
        for (String type : context.getResources().getStringArray(R.array.Audio276029_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null item list counts as empty, so index checks never throw.
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    /** The item at index, or null outside the playlist. */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Makes index the current track; an index outside the playlist leaves none current. */
    public void setCurrentIndex(int index) {
        // For example, 7 in a 3-track playlist, or any index in an empty one, gives -1.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return this.isValidIndex(index) && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /** The same playlist, whatever the instance: same id and activity. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectsUtil.equal(this.id, other.id) && ObjectsUtil.equal(this.activityClass, other.activityClass);
    }

    /** A new shuffle order: a random permutation of all item indexes. */
    public void shuffle() {
        // Replaces the order in one step, and it always covers every current item.
        List<Integer> order = identityOrder(this.size());
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the previous track and returns its index, or returns -1 (the current index stays)
     * when there is none. ALL_TRACKS wraps from the first track to the last.
     */
    public int previous() {
        return this.move(-1);
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (the current index stays) when
     * there is none. With ONE_TRACK an ended track is played again; ALL_TRACKS wraps from the last
     * track to the first.
     */
    public int next(AdvanceReason reason) {
        // ONE_TRACK repeats only when the track ended by itself; a MANUAL next still moves on, and
        // with no current track it starts at the first.
        if (this.repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        return this.move(1);
    }

    /** Steps through the play order (the items or shuffleOrder); with no current track, starts at the first. */
    private int move(int step) {
        int size = this.size();
        // An empty playlist never moves, and the current index stays -1.
        if (size == 0) {
            return -1;
        }
        boolean shuffled = this.mode == PlaylistMode.SHUFFLE;
        // A stale order, such as one left from before items were added, is rebuilt so that indexOf
        // and get stay inside the item range.
        if (shuffled && (this.shuffleOrder == null || this.shuffleOrder.size() != size)) {
            this.shuffle();
        }
        // In SHUFFLE the current track's place in shuffleOrder is used, not its item index. With
        // order [2,0,1] and current 0, the position is 1.
        int position = shuffled ? this.shuffleOrder.indexOf(this.currentIndex) : this.currentIndex;
        // With no current track, either direction starts at position 0: the first item, or the
        // first entry of shuffleOrder.
        if (position < 0 || position >= size) {
            position = 0;
        } else {
            position += step;
            // With 4 tracks at position 3 and step +1, position 4 is past the end: OFF and
            // ONE_TRACK return -1 and keep the track, while ALL_TRACKS goes to 0. Step -1 from
            // position 0 goes to 3.
            if (position < 0 || position >= size) {
                if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                position = position < 0 ? size - 1 : 0;
            }
        }
        // Maps the position back to an item index, so callers always get an index into items.
        this.currentIndex = shuffled ? this.shuffleOrder.get(position) : position;
        return this.currentIndex;
    }

    /**
     * Gives [0, 1, ..., size-1], the order that SEQUENTIAL follows.
     */
    private static List<Integer> identityOrder(int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Makes a Playlist: a fixed list from the track arrays, a template that the playlist manager
     * expands later (no tracks), or the expansion itself, where each podcast feed entry becomes
     * one remote track per episode. build() may run on a worker thread while cancel() is called
     * from another.
     */
    public static class Builder {

        public enum ExpandState { NOT_EXPANDABLE, EXPANDABLE, STARTED, RUNNING, FINISHED, CANCELLED }

        /**
         * Used for both connecting and reading on each feed request and redirect hop.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        private final Context context;
        private final String title;
        /** The playlist's folder in assets, which is also its id. */
        public String path;
        /**
         * Decides the result's expandState in build(): NOT_EXPANDABLE marks a fixed list, and any
         * other value makes the result report how the build went.
         */
        public ExpandState expandState = ExpandState.EXPANDABLE;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /** 0 for now. */
        public long createdAt;
        public String tag;
        public String description;
        public String extras;
        /** How build() is doing: null before it starts, then STARTED, RUNNING, FINISHED or CANCELLED. */
        public volatile ExpandState state;
        /**
         * Volatile so that the worker's loop sees a cancel() made from another thread.
         */
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /** A builder whose playlist takes its title from the context (the activity's title). */
        public Builder(Context context) {
            this.context = context;
            this.title = null;
        }

        /** A builder for the playlist id, keeping the id as its folder. */
        public Builder(String id, String title) {
            this.context = null;
            this.path = id;
            this.title = title;
        }

        /** The tracks: parallel arrays, where a missing title or description is "". */
        public Builder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Stops build() before its next entry. */
        public void cancel() {
            this.cancelled = true;
            // The flag goes first, so that setState on the worker, which reads the flag, cannot
            // then replace CANCELLED with a later state.
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /** Makes the playlist, fetching podcast feeds; once cancelled it returns what it has so far. */
        public Playlist build() {
            // A cancel() before build() starts leaves state CANCELLED from the start and builds a
            // playlist with no tracks.
            this.setState(ExpandState.STARTED);
            Playlist playlist = new Playlist();
            playlist.id = this.path;
            playlist.folder = this.path;
            playlist.title = this.title != null ? this.title : this.contextTitle();
            playlist.activityClass = this.activityClassName;
            playlist.mode = this.playlistMode;
            playlist.repeatMode = this.repeatMode;
            playlist.sourceType = this.sourceType;
            // A createdAt of 0 means not set, so the build time is used instead.
            playlist.createdAt = this.createdAt != 0 ? this.createdAt : System.currentTimeMillis();
            playlist.tag = this.tag;
            playlist.description = this.description;
            playlist.extras = this.extras;
            this.setState(ExpandState.RUNNING);
            if (this.files != null) {
                // The flag is checked only between entries, so a feed fetch already running
                // finishes, up to its timeouts, before the loop stops.
                for (int i = 0; i < this.files.length && !this.cancelled; i++) {
                    String uri = this.files[i];
                    String itemTitle = at(this.titles, i);
                    String itemDescription = at(this.descriptions, i);
                    AudioItem.Type type = AudioItem.Type.fromName(at(this.types, i));
                    if (type == AudioItem.Type.PODCAST) {
                        // A feed's episodes are added in feed order where the feed's entry stands;
                        // a feed that fails adds none.
                        playlist.items.addAll(fetchFeed(uri));
                    } else {
                        AudioItem item = new AudioItem(uri, itemTitle, itemDescription, type);
                        // When the type name gives no type, the URI decides it: a remote URI
                        // becomes REMOTE, and anything else is taken as an asset.
                        if (type == null) {
                            item.type = item.isRemote() ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                        }
                        playlist.items.add(item);
                    }
                }
            }
            // Starts from the identity order so that SEQUENTIAL has a full order too, and SHUFFLE
            // replaces it with a random one.
            playlist.shuffleOrder = identityOrder(playlist.size());
            if (playlist.mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A build that was cancelled, even after its last entry, reports CANCELLED here and,
            // for an expansion, in the playlist's expandState.
            this.state = this.cancelled ? ExpandState.CANCELLED : ExpandState.FINISHED;
            // A fixed list stays NOT_EXPANDABLE and a template keeps the builder's state; an
            // expansion ends FINISHED.
            playlist.expandState = this.expandState == ExpandState.NOT_EXPANDABLE || this.files == null
                    ? this.expandState : this.state;
            return playlist;
        }

        /** Sets the state unless cancel() has already been called. */
        private void setState(ExpandState newState) {
            this.state = this.cancelled ? ExpandState.CANCELLED : newState;
        }

        private String contextTitle() {
            if (this.context == null) {
                return null;
            }
            // An activity's own title comes first, and then the app's label; a builder made with
            // an id has no context and takes its given title.
            if (this.context instanceof Activity && ((Activity) this.context).getTitle() != null) {
                return ((Activity) this.context).getTitle().toString();
            }
            return this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString();
        }

        private static String at(String[] values, int index) {
            // A missing array, a short array or a null entry gives "", so the arrays may differ in
            // length from files.
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }

        /**
         * One remote track per feed item with an audio enclosure; none when the feed cannot be
         * fetched or parsed.
         */
        private static List<AudioItem> fetchFeed(String feedUri) {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // Trimmed because a uri from a resource array may carry spaces or line breaks,
                // which new URL would refuse.
                URL url = new URL(feedUri.trim());
                // HttpURLConnection does not follow a redirect to another protocol (http to https).
                for (int redirects = 0; ; redirects++) {
                    // Each hop opens a new connection, and the previous one is disconnected before
                    // the next request.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // Follows up to 5 redirects, resolving a relative Location against the current
                    // URL. A sixth 3xx is not 200, so it throws and the feed adds nothing.
                    if (code / 100 == 3 && location != null && redirects < 5) {
                        url = new URL(url, location);
                        connection.disconnect();
                    } else if (code != HttpURLConnection.HTTP_OK) {
                        // Any other status, including 204, counts as a failed feed.
                        throw new IOException("HTTP " + code + " fetching " + url);
                    } else {
                        break;
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser, episodes);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // Clearing drops any episodes parsed before the failure, so a feed counts
                // completely or not at all.
                episodes.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return episodes;
        }

        private static void parseFeed(XmlPullParser parser, List<AudioItem> episodes)
                throws IOException, XmlPullParserException {
            AudioItem episode = null;
            // An episode is open only between an item's start and end tags, so the channel's own
            // title and description are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // An element in a namespace (itunes:title, media:content) is not the RSS element.
                boolean plain = "".equals(parser.getNamespace()) || parser.getNamespace() == null;
                if (event == XmlPullParser.START_TAG && plain) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
                    } else if (episode != null && "title".equals(name)) {
                        episode.title = readText(parser);
                    } else if (episode != null && "description".equals(name)) {
                        episode.description = readText(parser);
                    } else if (episode != null && "enclosure".equals(name) && episode.uri == null) {
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null && type.trim().toLowerCase(Locale.US).startsWith("audio/")) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(parser.getName())) {
                    // Items with no audio enclosure are dropped, so every episode added has a uri.
                    if (episode != null && episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
        }

        /** The text of the current element, including that of any elements inside it. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Counts nesting so that the element's own end tag ends the loop. "<description>Hi
            // <b>there</b></description>" gives "Hi there". The end tag is consumed here, so
            // parseFeed's loop never sees it.
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // A truncated document ends the text with what was read, without waiting for
                    // an end tag.
                    break;
                }
            }
            return text.toString().trim();
        }
    }

    /**
     * The saved playlist: a file in the app's files folder holding
     * {"savedAt": millis, "playlist": {...}} as UTF-8 JSON. state tells how reading or writing
     * went; the playlist manager sets it to CANCELLED to flag the file as not to be used.
     */
    public static class PlaylistFile {

        /**
         * READ and WRITTEN mark success, FAILED is set by load() on any error, and CANCELLED is
         * set by the playlist manager.
         */
        public enum State { IDLE, READING, READ, WRITING, WRITTEN, CANCELLED, FAILED }

        public long savedAt;
        /**
         * Volatile because another thread may set CANCELLED while load() runs.
         */
        public volatile State state = State.IDLE;
        public Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to write the playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True when the file is flagged not to be loaded (cancelled). */
        public boolean isComplete() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the file from the app's files folder. Throws FileNotFoundException when there is
         * none, and IOException (state FAILED) when it cannot be read or is not a playlist file.
         */
        public void load(Context context, String fileName) throws IOException {
            this.state = State.READING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8, the same charset write() uses. A missing savedAt makes getLong
                // throw a JSONException, reported as not a playlist file.
                JSONObject root = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                long loadedSavedAt = root.getLong("savedAt");
                Playlist loaded = fromJson(root.getJSONObject("playlist"));
                // Both fields are set only after everything has parsed, so a failed load keeps the
                // earlier savedAt and playlist.
                this.savedAt = loadedSavedAt;
                this.playlist = loaded;
                // READ is set only if nothing changed the state during the read, so a CANCELLED
                // set meanwhile is kept.
                if (this.state == State.READING) {
                    this.state = State.READ;
                }
            } catch (IOException e) {
                // FileNotFoundException included: it passes through as it is.
                this.state = State.FAILED;
                throw e;
            } catch (JSONException | RuntimeException e) {
                this.state = State.FAILED;
                // Bad JSON, an unknown enum name or a type mismatch all become one IOException
                // that keeps the cause.
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /** Writes the playlist with savedAt now, unless the file has been cancelled. */
        public void write(DataOutputStream out) throws IOException {
            if (this.state == State.CANCELLED) {
                // A cancelled file writes nothing and throws, so the caller's stream is left
                // untouched.
                throw new IOException("cancelled");
            }
            try {
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("savedAt", now);
                root.put("playlist", toJson(this.playlist));
                // The stream is neither flushed nor closed here; the caller owns it.
                out.write(root.toString().getBytes("UTF-8"));
                // savedAt changes only after the bytes are written, so a failed write keeps the
                // previous time.
                this.savedAt = now;
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // Putting a null value leaves the key out, and fromJson reads a missing key back as
            // null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("activityClass", playlist.activityClass);
            json.put("folder", playlist.folder);
            json.put("mode", name(playlist.mode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("sourceType", name(playlist.sourceType));
            json.put("expandState", name(playlist.expandState));
            // Saved so that loading restores the current track, after checking it against the
            // loaded items.
            json.put("currentIndex", playlist.currentIndex);
            json.put("createdAt", playlist.createdAt);
            json.put("tag", playlist.tag);
            json.put("description", playlist.description);
            json.put("extras", playlist.extras);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", name(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    // Saved as plain ints; a null order is written as an empty array.
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.activityClass = string(json, "activityClass");
            playlist.folder = string(json, "folder");
            if (!json.isNull("mode")) {
                // An unknown name makes valueOf throw IllegalArgumentException, which load()
                // reports as not a playlist file.
                playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("sourceType")) {
                playlist.sourceType = SourceType.valueOf(json.getString("sourceType"));
            }
            if (!json.isNull("expandState")) {
                playlist.expandState = Builder.ExpandState.valueOf(json.getString("expandState"));
            }
            // A missing createdAt reads as 0.
            playlist.createdAt = json.optLong("createdAt");
            playlist.tag = string(json, "tag");
            playlist.description = string(json, "description");
            playlist.extras = string(json, "extras");
            // items is required: without it getJSONArray throws, and the file is refused.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.Type.fromName(string(itemJson, "type")));
                // artist, album and year are not constructor arguments, so they are set after the
                // item is made.
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                playlist.items.add(item);
            }
            // The order is read without checking it against the items; move() rebuilds it when its
            // size does not match.
            JSONArray order = json.optJSONArray("shuffleOrder");
            for (int i = 0; order != null && i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            // Read after the items so that an index outside them becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String name(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both give null; any other value, a number included,
            // comes back as its string.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
