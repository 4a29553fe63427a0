/*
 * Tests the track-info dialog opened from context-menu group 6. A ProgressDialog shows while the
 * lookup runs, and an info dialog with the track's tags follows. For the live stream, the info
 * dialog adds a Shoutcast section read from the MediaServer's status page. Other cases check that
 * cancelling the progress dialog cancels the lookup and that MetadataTask parses only the
 * seven-field status form, served by a throwaway local HttpServer.
 */
package com.mivorio.dev675887.app760143;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final long WAIT = 20000;
    private Host host;
    private MediaServer server;
    private Audio276029 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The MediaServer is kept so the live-stream test can ask it which song is playing.
        server = host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private void start() {
        activity = host.launch().get();
    }

    private void select(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Dialog trackInfo(int row) {
        select(row);
        // The progress dialog is the latest dialog first, so the wait also requires that it has
        // been replaced by a showing dialog of another type.
        assertTrue(host.pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), WAIT));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Track info on a sample asset shows its title, artist, album and year.
    @Test
    public void assetTrackInfoShowsItsTags() {
        start();
        Dialog info = trackInfo(0);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Sample Band", text(info, R.id.artist_text));
        assertEquals("Test Sounds", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Track info on the live stream: Shoutcast section while the status page answers, the stream's title alone when not.
    @Test
    public void liveStreamInfoShowsShoutcastStatusOnlyWhenReachable() throws Exception {
        start();
        String station = activity.getResources().getStringArray(R.array.Audio276029_track_titles)[3];
        String sep = System.getProperty("line.separator");
        // Opening /stream makes this test one listener. Reading at least one byte ensures the
        // server has counted it, because it counts before sending headers, so the status page
        // reports 1 current and 1 unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + Host.PORT + "/stream").openConnection();
        Dialog info;
        String song;
        try {
            assertTrue(listener.getInputStream().read(new byte[64]) > 0);
            info = trackInfo(3);
            // The song name is taken while the listener is connected and loses its last extension,
            // matching how the server titles its songs.
            song = server.currentSong().getName().replaceFirst("\\.[^.]*$", "");
        } finally {
            listener.disconnect();
        }
        // The dialog title joins the station name and the current song with a blank line between
        // them.
        assertEquals(station + sep + sep + song, text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online) + sep
                + activity.getString(R.string.metadata_current_listeners, 1, 1) + sep));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        // With the server stopped, the status page cannot be reached, so the info falls back to
        // the station title alone with the Shoutcast section hidden.
        host.stopServer();
        info = trackInfo(3);
        assertEquals(station, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Cancelling the progress dialog stops the lookup; no info dialog follows.
    @Test
    public void cancellingProgressStopsLookup() {
        start();
        PausedExecutorService lookups = new PausedExecutorService();
        // Lookups go to a paused executor, so the task stays queued and the progress dialog can be
        // cancelled before any work runs.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        InfoTask<?, ?> task = activity.infoTask;
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        host.pump();
        // Cancelling must both cancel the task and clear the activity's infoTask.
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // Running the queued work after cancelling, then idling for 300 ms with a condition that
        // never holds, gives a late result time to show a dialog. The latest dialog must still be
        // the dismissed progress dialog.
        lookups.runAll();
        host.pumpUntil(() -> false, 300);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    // MetadataTask: a page not of the seven-field form (or none) gives StreamMetadata.empty(); a song title keeps its commas.
    @Test
    public void metadataTaskReadsOnlyTheStatusForm() throws Exception {
        AtomicReference<String> page = new AtomicReference<>();
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer status = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        status.createContext("/7.html", exchange -> {
            // A null page makes the handler answer 404 with a short body, standing for an
            // unreachable status page.
            byte[] bytes = (page.get() != null ? page.get() : "Not found").getBytes(UTF_8);
            exchange.sendResponseHeaders(page.get() != null ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        status.start();
        try {
            String stream = "http://localhost:" + status.getAddress().getPort() + "/stream";
            // The fields are current 2, status 1, peak 5, max 100, unique 3 and bitrate 128. The
            // title "Band, Song" contains a comma that must stay part of the title.
            page.set("<html><body>2,1,5,100,3,128,Band, Song</body></html>");
            StreamMetadata metadata = metadata(stream);
            assertEquals(2, metadata.currentListeners);
            assertEquals(3, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals("Band, Song", metadata.getSongTitle());
            // Failing inputs: a body without the comma form, a seven-field body with a non-number
            // in the peak field, and the 404 case.
            for (String body : new String[] {"<html><body>Not a status page</body></html>",
                    "<html><body>2,1,x,100,3,128,Song</body></html>", null}) {
                page.set(body);
                // assertSame shows that empty() gives the same instance each time; the body is the
                // failure message.
                assertSame(body, StreamMetadata.empty(), metadata(stream));
            }
        } finally {
            status.stop(0);
        }
    }

    private StreamMetadata metadata(String stream) {
        // A one-element array holds the callback's result because the lambda can only capture
        // effectively final locals.
        StreamMetadata[] result = new StreamMetadata[1];
        new MetadataTask(metadata -> result[0] = metadata).execute(stream);
        assertTrue(host.pumpUntil(() -> result[0] != null, WAIT));
        return result[0];
    }
}
