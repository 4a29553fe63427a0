/*
 * Robolectric tests for the audio cache service as the player screen uses it. Each test sends
 * context-menu items with a chosen group id for the remote episode row, then follows the cache's
 * status, its files and its broadcasts. External storage is marked mounted before the screen
 * launches, and the media server runs for each test. Downloads and deletions run in the
 * background, so every check polls with pumpUntil rather than asserting at once. One test replaces
 * the server with one that stalls half way, so that a cancel can be caught while a download is
 * running.
 */
package com.mivorio.dev675887.app760143;

import static com.mivorio.dev675887.app760143.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The URL of the remote row, served by the media server from the episode1.wav file in
     * Host.MEDIA.
     */
    private static final String EPISODE = "http://localhost:38741/audio/episode1.wav";
    /**
     * Used as the item id of every context item; 2 is the position of the remote episode row in
     * the list.
     */
    private static final int ROW = 2;
    private Host host;
    /**
     * Kept so that tests can reach the activity's handlers and pause and stop that same activity.
     */
    private ActivityController<Audio276029> controller;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        host.startServer();
        open();
    }

    @After
    public void stop() {
        host.stopServer();
    }

    private void open() {
        controller = host.launch();
        // The cache service is read from the activity's private field. The wait also requires its
        // cacheFileName to equal this screen's file, so it is known to be set up before any item
        // is sent.
        assertTrue(host.pumpUntil(() -> (cache = ReflectionHelpers.getField(controller.get(), "audioCacheService")) != null
                && "Audio276029_cache.dat".equals(cache.cacheFileName), 20000));
    }

    private void select(int group) {
        // Only the item id and group id are set; the group id selects the cache action under test,
        // and the handler must report that it handled the item.
        RoboMenuItem item = new RoboMenuItem(ROW);
        item.setGroupId(group);
        assertTrue(controller.get().onContextItemSelected(item));
    }

    private void download(int group) throws Exception {
        select(group);
        assertTrue(host.pumpUntil(() -> cache.isComplete(EPISODE), 20000));
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        // The cached file must sit directly in the cache folder and match the served file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(Host.MEDIA, "episode1.wav").toPath()), Files.readAllBytes(file.toPath()));
    }

    // Group 12: the remote track is downloaded into the cache folder and marked complete.
    @Test
    public void downloadsIntoCache() throws Exception {
        download(12);
        assertEquals(DOWNLOADED, cache.getStatus(EPISODE));
    }

    // Group 11: downloaded, then played from the cached file.
    @Test
    public void downloadsAndPlays() throws Exception {
        download(11);
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.pumpUntil(audio::isPlaying, 20000));
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // isStreaming false shows that the cached copy is what plays, not the URL.
        assertFalse(audio.isStreaming());
    }

    // Group 13: a download in progress is cancelled and its partial file goes.
    @Test
    public void cancelsDownload() throws Exception {
        // The usual server is stopped to free Host.PORT for the slow server below.
        host.stopServer();
        byte[] bytes = Files.readAllBytes(new File(Host.MEDIA, "episode1.wav").toPath());
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", Host.PORT), 0);
        slow.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 4096 bytes are written and flushed so the client receives them. The
                // rest is held until release counts down or 20 seconds pass.
                out.write(bytes, 0, 4096);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(bytes, 4096, bytes.length - 4096);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            select(12);
            File part = new File(cache.createFileName(EPISODE) + ".part");
            // Waiting until the ".part" file is exactly 4096 bytes proves the download is mid-way
            // when the cancel arrives.
            assertTrue(host.pumpUntil(() -> cache.getStatus(EPISODE) == DOWNLOADING && part.length() == 4096, 20000));
            select(13);
            host.pump();
            // Releasing only after the cancel lets the handler finish. The second countDown in
            // finally covers an assertion that failed earlier, and a latch already at zero ignores
            // it.
            release.countDown();
            assertTrue(host.pumpUntil(() -> cache.getStatus(EPISODE) == CANCELLED, 20000));
            // After a cancel neither the partial file nor the final file may remain.
            assertFalse(part.exists());
            assertFalse(new File(cache.getFilePath(EPISODE)).exists());
            assertFalse(cache.isComplete(EPISODE));
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    // Group 19: the cached file is deleted and the item is no longer complete.
    @Test
    public void deletesCachedFile() throws Exception {
        download(12);
        File file = new File(cache.getFilePath(EPISODE));
        select(19);
        assertTrue(host.pumpUntil(() -> !file.exists() && cache.getStatus(EPISODE) == READY, 20000));
        assertFalse(cache.isComplete(EPISODE));
    }

    // A deletion still running when the service is destroyed ends without a crash.
    @Test
    public void deletionOutlivesService() throws Exception {
        download(12);
        File file = new File(cache.getFilePath(EPISODE));
        // deleteItem only starts the deletion. The service is destroyed at once, and the file must
        // still go and the DELETED broadcast still arrive.
        assertTrue(cache.deleteItem(EPISODE));
        host.destroy(AudioCacheService.class);
        assertTrue(host.pumpUntil(() -> !file.exists() && lastBroadcast("DELETED") != null, 20000));
    }

    /**
     * Returns the last broadcast whose action is the cache prefix plus the name, or null if there
     * is none; later matches overwrite earlier ones.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (("com.mivorio.dev675887.app760143.AudioCache.broadcast." + name).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    // Group 18: the saved position goes back to 0, and the playing track is sought to its start.
    @Test
    public void startsAgainFromBeginning() {
        // The first reset happens with nothing playing and changes only the saved position.
        cache.setItemPosition(EPISODE, 1500);
        select(18);
        assertEquals(0, cache.getItem(EPISODE).position);

        AudioService audio = host.service(AudioService.class);
        // Group 14 starts playback of the row, so the second reset exercises the case where the
        // track is playing and must be sought to 0.
        select(14);
        assertTrue(host.pumpUntil(audio::isPlaying, 20000));
        host.advance(1000);
        assertTrue(audio.getCurrentPosition() > 0);
        cache.setItemPosition(EPISODE, 1500);
        select(18);
        host.pump();
        assertEquals(0, cache.getItem(EPISODE).position);
        assertEquals(0, audio.getCurrentPosition());
    }

    // The map is saved to Audio276029_cache.dat when the service stops and loaded on the next start.
    @Test
    public void savesCacheOnStopAndLoadsItOnNextStart() throws Exception {
        download(12);
        String path = cache.getFilePath(EPISODE);
        // Stopping the activity alone must not write the file. It appears only after the service's
        // onDestroy and is written in the background, hence the polling.
        controller.pause().stop();
        File saved = host.app.getFileStreamPath("Audio276029_cache.dat");
        assertFalse(saved.exists());
        host.destroy(AudioCacheService.class);
        assertTrue(host.pumpUntil(saved::exists, 20000));

        AudioCacheService stopped = cache;
        // Host.destroy dropped the old instance while the shadow still answers the bind with its
        // binder, so the bind must be pointed at a new instance before the screen opens again.
        Intent bind = new Intent("com.mivorio.dev675887.app760143.AudioCache.action.START").setClass(host.app, AudioCacheService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                host.service(AudioCacheService.class).onBind(bind));
        open();
        // A different instance that still knows the download proves the map was loaded from the
        // file, not kept in memory.
        assertNotSame(stopped, cache);
        assertTrue(cache.isComplete(EPISODE));
        assertEquals(path, cache.getFilePath(EPISODE));
    }

    // A reply refused as text/html ends in ERROR and leaves no file.
    @Test
    public void refusesHtmlReply() {
        String page = "http://localhost:38741/7.html";
        // download returns true on accepting the request; the failure shows up later as ERROR,
        // with no final or partial file left behind.
        assertTrue(cache.download(page, false, false));
        assertTrue(host.pumpUntil(() -> cache.getStatus(page) == ERROR, 20000));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(page) + ".part").exists());
        Intent error = lastBroadcast("ERROR");
        // The ERROR broadcast must name the requested URL and carry a non-empty message.
        assertEquals(page, error.getStringExtra("com.mivorio.dev675887.app760143.extra.FILE"));
        assertFalse(error.getStringExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE").isEmpty());
    }
}
