/*
 * Connects Robolectric to the app for tests. Each Host gives every medium a fixed 3000 ms duration
 * and registers the sample tags with the metadata retriever shadow. It answers the app's bind
 * intents with one service instance per class. Tests then call pump, which delivers
 * started-service intents and drains the main looper, or pumpUntil and advance, which poll on real
 * time or move the looper clock. Services stay in a map until destroy removes them, so a later
 * service call builds a fresh instance.
 */
package com.mivorio.dev675887.app760143;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/**
 * The host part that Robolectric does not do by itself: it runs the services the app starts, binds
 * those it binds, gives ShadowMediaPlayer media info and ShadowMediaMetadataRetriever the tags of
 * the sample files (as a device's media framework would read them), and starts the stand-in
 * media server on the port the sample playlist names.
 */
public class Host {
    public static final int PORT = 38741;
    /**
     * Tests run the clock to DURATION plus a margin to make a track end.
     */
    public static final int DURATION = 3000;
    /**
     * Both paths are relative to the working directory, so the tests must run from the module
     * folder.
     */
    static final File MEDIA = new File("stubs/media/audio");
    static final File ASSETS = new File("src/main/assets/Audio276029/playlist_760143_675887_276029");

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Asset tags keyed by contentKey, kept until the retriever opens the matching descriptor.
     */
    private final Map<String, Map<Integer, String>> tagsByContent = new HashMap<>();
    private MediaServer server;
    /**
     * Counts across all services, so every onStartCommand gets a new, increasing start id.
     */
    private int startId;

    public Host() throws IOException {
        // Every data source gets the same duration and a preparation delay of 0, so prepare
        // completes without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // An asset reaches the retriever as a file descriptor: it is known by its first bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> contentKey(fd, offset));
        // Assets are indexed by the hash of their leading bytes, because their offsets inside the
        // package file are known only when the app opens them.
        for (File file : ASSETS.listFiles()) {
            tagsByContent.put(contentKey(Files.readAllBytes(file.toPath())), readTags(file));
        }
        for (File file : MEDIA.listFiles()) {
            // Media files are reached by URL, so their tags attach to that URL directly.
            addTags("http://localhost:" + PORT + "/audio/" + file.getName(), readTags(file));
        }
        // The intents the app binds with: the audio service's START and PLAY, the cache's START.
        bindable(AudioService.class, "com.mivorio.dev675887.app760143.audio.action.START");
        bindable(AudioService.class, "com.mivorio.dev675887.app760143.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev675887.app760143.AudioCache.action.START");
    }

    public MediaServer startServer() throws IOException {
        server = new MediaServer(PORT, MEDIA);
        return server;
    }

    public void stopServer() {
        // The null check and reset let stopServer run more than once, and before startServer.
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the screen and waits until its list shows the expanded sample playlist. */
    public ActivityController<Audio276029> launch() {
        ActivityController<Audio276029> controller = Robolectric.buildActivity(Audio276029.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Six rows is the expanded sample playlist. If it does not appear within 20 seconds, the
        // launch fails with an AssertionError.
        if (!pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6, 20000)) {
            throw new AssertionError("The sample playlist was not listed");
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create runs onCreate once, and the instance is cached so binders, start commands and
            // test assertions all reach the same service.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action).setClass(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /** What the system does when the last client of a bound service goes. */
    public void destroy(Class<? extends Service> type) {
        // Removing the instance first means the next service call builds a new one, while the
        // shadow keeps the old binder until it is registered again.
        Service service = services.remove(type);
        if (service != null) service.onDestroy();
    }

    /** Runs the services started so far and lets the main looper handle what was posted. */
    public void pump() {
        Intent intent;
        // Intents started from inside onStartCommand join the queue and are delivered in the same
        // loop, with flags 0.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // idle runs only tasks already due; later ones wait for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, waiting on background work for at most timeoutMillis. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline uses wall-clock time because background threads run on real time. The
        // condition is checked after every pump, every 10 ms, until the deadline passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets playback time pass. */
    public void advance(long millis) {
        // idleFor moves the looper clock and runs tasks falling due; the pump after it delivers
        // services those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    private void addTags(String source, Map<Integer, String> tags) {
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), tag.getKey(), tag.getValue());
        }
    }

    private String contentKey(java.io.FileDescriptor fd, long offset) {
        // 256 bytes matches the cap in contentKey(byte[]), so a descriptor key and a file key are
        // hashed over the same bytes.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        try {
            // A positional read leaves the descriptor's own file position where it was for the
            // retriever.
            new FileInputStream(fd).getChannel().read(buffer, offset);
        } catch (IOException e) {
            // A descriptor that cannot be read gets a key built from its text and offset, which
            // matches no stored tags.
            return "fd:" + fd + offset;
        }
        // position() is the number of bytes read, so only the filled part of the buffer is hashed.
        String key = contentKey(Arrays.copyOf(buffer.array(), buffer.position()));
        Map<Integer, String> tags = tagsByContent.get(key);
        if (tags != null) addTags(key, tags);
        return key;
    }

    private static String contentKey(byte[] bytes) {
        // Arrays.hashCode over at most the first 256 bytes, so two files with the same first 256
        // bytes share a key and tags.
        return "content:" + Arrays.hashCode(Arrays.copyOf(bytes, Math.min(bytes.length, 256)));
    }

    /** Reads the title, artist, album and year of a WAV file's LIST INFO chunk. */
    static Map<Integer, String> readTags(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, String> tags = new HashMap<>();
        // The walk starts at 12, past the "RIFF" id, the size and the "WAVE" tag, and each chunk
        // needs its 8-byte header inside the data.
        for (int at = 12; at + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("LIST") && new String(wav.array(), at + 8, 4).equals("INFO")) {
                // Sub-chunks start after the LIST header and its INFO tag and end at at + 8 +
                // size.
                for (int sub = at + 12; sub + 8 <= at + 8 + size; ) {
                    String key = new String(wav.array(), sub, 4);
                    int length = wav.getInt(sub + 4);
                    // Trailing NUL bytes are removed from the values.
                    String value = new String(wav.array(), sub + 8, length).replace("\0", "");
                    int field = key.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                            : key.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : key.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                            : key.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                    // Keys other than the four mapped ones are skipped.
                    if (field != -1) tags.put(field, value);
                    // Odd sizes carry one pad byte, so a 5-byte value moves the cursor by 8 + 5 +
                    // 1 = 14.
                    sub += 8 + length + (length & 1);
                }
            }
            // The same padding rule holds for top-level chunks, so an odd-sized chunk before LIST
            // does not misalign the walk.
            at += 8 + size + (size & 1);
        }
        return tags;
    }
}
