/*
 * Robolectric tests for Playlist. They check how next and previous move through the list under
 * each play order and repeat mode, and that PlaylistFile survives a round trip and fails on bad
 * input. They also cover the activity's start path: the first start expands the feed and saves it,
 * a later start within 24 h reuses the saved file, and an older file is expanded again. Each test
 * gets a fresh Host whose server is started in setUp and stopped in tearDown. fixed() builds the
 * four-track playlist from resource arrays. start() launches Audio276029 and waits until the
 * adapter holds the expanded six-item playlist.
 */
package com.mivorio.dev675887.app760143;

import static com.mivorio.dev675887.app760143.Playlist.AdvanceReason.MANUAL;
import static com.mivorio.dev675887.app760143.Playlist.AdvanceReason.TRACK_ENDED;
import static com.mivorio.dev675887.app760143.Playlist.Builder.ExpandState.*;
import static com.mivorio.dev675887.app760143.Playlist.PlaylistMode.*;
import static com.mivorio.dev675887.app760143.Playlist.RepeatMode.*;
import static com.mivorio.dev675887.app760143.PlaylistManagerStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Upper bound in milliseconds for every pumpUntil wait; since pumpUntil is asserted true, a
     * condition not met within it fails the test.
     */
    private static final long WAIT = 20000;
    /**
     * Name of the saved playlist in the app's files directory; the tests write it through
     * openFileOutput and read it back through file() and saved().
     */
    private static final String FILE = "Audio276029_playlist.json";
    private static final String FOLDER = "Audio276029/playlist_760143_675887_276029";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startServer();
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private Playlist fixed() {
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio276029_track_files, R.array.Audio276029_track_titles,
                R.array.Audio276029_track_descriptions, R.array.Audio276029_track_types};
        // copyOf keeps only the first four entries of each resource array, or pads with null if
        // the array is shorter, so the playlist holds exactly the four fixed tracks.
        for (int i = 0; i < 4; i++) arrays[i] = Arrays.copyOf(host.app.getResources().getStringArray(ids[i]), 4);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = FOLDER;
        // The playlist is marked as not expandable; playlistWithoutFeedIsBuiltFromArrays checks
        // that this survives build().
        builder.expandState = NOT_EXPANDABLE;
        return builder.withTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build();
    }

    private ActivityController<Audio276029> start() {
        ActivityController<Audio276029> controller = Robolectric.buildActivity(Audio276029.class).setup();
        // Six items are the four array tracks plus two feed episodes, which sit at indexes 4 and 5
        // in the other tests. So this waits until expansion has finished and the adapter shows its
        // result, not just the array tracks.
        assertTrue(host.pumpUntil(() -> shown(controller) != null && shown(controller).size() == 6, WAIT));
        return controller;
    }

    private static Playlist shown(ActivityController<Audio276029> controller) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The adapter is null until the list is first filled, and callers treat null as not ready
        // yet.
        return list.getAdapter() == null ? null : ((AudioListAdapter) list.getAdapter()).playlist;
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), UTF_8));
    }

    private PlaylistManagerStatus status() {
        return Audio276029_PlaylistManager.getStatus(host.app);
    }

    // A playlist with no podcast feed is built from the arrays.
    @Test
    public void playlistWithoutFeedIsBuiltFromArrays() {
        Playlist playlist = fixed();
        assertEquals(4, playlist.size());
        assertEquals(NOT_EXPANDABLE, playlist.expandState);
        assertEquals("Sample Radio", playlist.getItem(3).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, playlist.getItem(3).type);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
    }

    // Previous/next in SEQUENTIAL and SHUFFLE order, by repeat mode.
    @Test
    public void previousAndNextFollowOrderAndRepeat() {
        Playlist playlist = fixed();
        // On a new playlist, next gives the first track, 0. Previous from 0 gives -1 because the
        // default repeat mode does not wrap.
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(3);
        // At the last index, 3, next returns -1 and leaves the current index at 3 instead of
        // moving it.
        assertEquals(-1, playlist.next(TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        assertEquals(0, playlist.next(TRACK_ENDED));
        assertEquals(3, playlist.previous());
        playlist.repeatMode = ONE_TRACK;
        playlist.setCurrentIndex(1);
        // With ONE_TRACK, a track that ends replays the same index, 1, while a MANUAL advance
        // still moves on to 2.
        assertEquals(1, playlist.next(TRACK_ENDED));
        assertEquals(2, playlist.next(MANUAL));
        playlist.mode = SHUFFLE;
        playlist.repeatMode = OFF;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        // SHUFFLE walks shuffleOrder [2, 0, 3, 1] from the current index 2: next gives 0, then 3,
        // and previous from 3 goes back to 0. From 1, the last in the order, next gives -1 with
        // OFF and wraps to 2 with ALL_TRACKS, and previous then wraps back to 1.
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(3, playlist.next(MANUAL));
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(1);
        assertEquals(-1, playlist.next(MANUAL));
        playlist.repeatMode = ALL_TRACKS;
        assertEquals(2, playlist.next(MANUAL));
        assertEquals(1, playlist.previous());
        // shuffle() draws a new order, so only its contents are checked: a permutation of 0 to 3
        // with no repeats.
        playlist.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
        assertEquals(4, playlist.shuffleOrder.size());
    }

    // PlaylistFile round trip; missing and non-playlist files fail.
    @Test
    public void playlistFileRoundTripAndErrors() throws Exception {
        Playlist playlist = fixed();
        playlist.mode = SHUFFLE;
        playlist.repeatMode = ONE_TRACK;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(3, 1, 0, 2));
        playlist.setCurrentIndex(2);
        // Setting artist means the items compared after the round trip must carry a field the
        // resource arrays never set.
        playlist.getItem(0).artist = "Sample Band";
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            written.write(out);
        }
        Playlist.PlaylistFile read = new Playlist.PlaylistFile();
        read.load(host.app, FILE);
        assertEquals(written.savedAt, read.savedAt);
        // The Playlist rebuilt from the loaded file must match the source in items, order, index,
        // both modes and folder.
        Playlist copy = new Playlist(read, host.app);
        assertEquals(playlist.items, copy.items);
        assertEquals(playlist.shuffleOrder, copy.shuffleOrder);
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(SHUFFLE, copy.mode);
        assertEquals(ONE_TRACK, copy.repeatMode);
        assertEquals(FOLDER, copy.folder);

        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(host.app, "none.json"));
        // Two bad inputs: text that is not JSON, and JSON holding only savedAt. Both must fail
        // with a plain IOException rather than FileNotFoundException and leave the file in state
        // FAILED.
        for (String text : new String[] {"<html>not a playlist</html>", "{\"savedAt\": 1}"}) {
            Files.write(file().toPath(), text.getBytes(UTF_8));
            Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
            IOException error = assertThrows(IOException.class, () -> bad.load(host.app, FILE));
            assertFalse(error instanceof FileNotFoundException);
            assertEquals(Playlist.PlaylistFile.State.FAILED, bad.state);
        }
    }

    // The first start expands the feed; the next within 24 h reads the saved file.
    @Test
    public void firstStartExpandsAndNextStartReadsSavedFile() {
        ActivityController<Audio276029> first = start();
        Playlist expanded = shown(first);
        assertEquals("episode1", expanded.getItem(4).title);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(5).type);
        // Waiting for SAVED before destroying the activity makes sure the file exists for the next
        // start.
        assertTrue(host.pumpUntil(() -> status() == SAVED, WAIT));
        first.pause().stop().destroy();
        // With the server stopped, the second start cannot expand the feed, so its six items and
        // status FRESH can only come from the saved file.
        host.stopServer();

        ActivityController<Audio276029> next = start();
        assertEquals(FRESH, status());
        assertEquals(expanded.items, shown(next).items);
    }

    // A saved file older than 24 h is expanded again.
    @Test
    public void staleSavedFileIsExpandedAgain() throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(fixed()).write(out);
        }
        JSONObject json = saved();
        // savedAt is moved back 25 hours, past the 24-hour limit the test names, so the saved file
        // counts as stale.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file().toPath(), json.toString().getBytes(UTF_8));

        ActivityController<Audio276029> controller = start();
        // The file written here holds only the four array tracks, so an episode at index 5 proves
        // the feed was expanded again.
        assertEquals("episode2", shown(controller).getItem(5).title);
        assertTrue(host.pumpUntil(() -> status() == SAVED, WAIT));
        // The re-saved file's savedAt must fall within the last minute.
        assertTrue(saved().getLong("savedAt") > System.currentTimeMillis() - 60000);
    }

    // Refresh expands again.
    @Test
    public void refreshExpandsAgain() {
        ActivityController<Audio276029> controller = start();
        Playlist before = shown(controller);
        assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        // A new Playlist object is required, by reference, so a refresh that only kept the old
        // playlist would not pass.
        assertTrue(host.pumpUntil(() -> shown(controller) != before && shown(controller).size() == 6, WAIT));
        assertEquals(FINISHED, shown(controller).expandState);
    }

    // Shuffle and repeat modes set from the menu survive a restart.
    @Test
    public void menuModesSurviveRestart() {
        ActivityController<Audio276029> first = start();
        first.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(SHUFFLE, shown(first).mode);
        first.pause().stop().destroy();

        ActivityController<Audio276029> next = start();
        // The activity stores both modes as enum names under these keys in this preferences file.
        SharedPreferences prefs = host.app.getSharedPreferences("com.mivorio.dev675887.app760143.AudioActivity", 0);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
        assertEquals(SHUFFLE, shown(next).mode);
        assertEquals(ONE_TRACK, shown(next).repeatMode);
    }
}
