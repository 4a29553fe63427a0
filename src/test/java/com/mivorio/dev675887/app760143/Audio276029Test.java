/*
 * Robolectric tests that drive the audio player screen through its views, seek bar listener and
 * menu handlers. Each test launches the activity through Host, which answers the activity's binds
 * with the same AudioService instance the test holds. After each action the test calls host.pump
 * or host.advance so that started services and posted callbacks run. It then checks the service
 * state against what the views show. Playback time moves only when advance runs the main looper
 * clock, so the pause blink and track endings happen at exact times. Only the server is stopped
 * after each test.
 */
package com.mivorio.dev675887.app760143;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio276029Test {
    private Host host;
    private Audio276029 activity;
    private RecyclerView list;
    /**
     * This is the instance the activity is bound to, because Host.service keeps one instance per
     * service class.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startServer();
        activity = host.launch().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.stopServer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The click may start a service or post work, and neither happens until pump runs them.
        host.pump();
    }

    /**
     * Rows exist only after an explicit measure and layout. The argument is a child index, which
     * equals the adapter position only while the list is scrolled to the top.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private void tapRow(int row) {
        row(row).performClick();
        host.pump();
    }

    // The screen opens with its title, the sample rows and controls in the toolbar theme's colours.
    @Test
    public void opensWithTitleRowsAndThemedControls() {
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle());
        assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("episode2", ((TextView) row(5).findViewById(R.id.item_title)).getText().toString());
        assertEquals(0xff1565c0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    // Tap a row, pause (the time blinks), play again, seek, next and previous, stop.
    @Test
    public void rowAndControlsDrivePlayback() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Morning Tone", text(R.id.track_title));
        // Total time reads "0:03" because Host reports every medium as 3000 ms long.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("▶", ((TextView) row(0).findViewById(R.id.item_state)).getText().toString());
        // Moving the looper clock by 1000 ms lets the progress updates run, so the bar shows at
        // least a second.
        host.advance(1000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        // While paused the current time blinks every 500 ms: one period flips its visibility and a
        // second period restores it. Resuming with play shows it again and keeps the position
        // reached.
        boolean visible = shown(R.id.time_current);
        host.advance(500);
        assertTrue(visible != shown(R.id.time_current));
        host.advance(500);
        assertTrue(visible == shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1000);

        // The listener is called directly with fromUser true, as a drag on the bar would call it,
        // and 2000 ms must show at once as "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Stop comes from the options menu and must reset the bar and the current time to 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    // A track that ends is followed as the repeat mode says: one track again, all tracks wrap, off stops.
    @Test
    public void endedTrackFollowsRepeatMode() {
        // The first click sets ONE_TRACK, the second ALL_TRACKS, and the third a mode in which an
        // ended track stops playback.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(0);
        // DURATION plus 100 ms runs the clock past the end of the 3000 ms track so that completion
        // fires; under ONE_TRACK the same index plays again.
        host.advance(Host.DURATION + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Row 5 is the last of the six rows, so under ALL_TRACKS the next index must wrap to 0.
        tapRow(5);
        host.advance(Host.DURATION + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        tapRow(5);
        // With the third mode the last track ends in the stopped state and the index stays at 5.
        host.advance(Host.DURATION + 100);
        assertTrue(service.isStopped());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
    }

    // A row that cannot be played shows the error in the title.
    @Test
    public void unplayableRowShowsError() {
        // Setting this URL as a data source now throws, so tapping row 3 must leave the service
        // stopped and put the error in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:38741/stream"), new IOException("refused"));
        tapRow(3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Sample Radio", text(R.id.track_title));
    }

    // A long press offers the row's actions; Share there and in the menu says what is listened to.
    @Test
    public void longPressMenuAndShare() {
        row(0).performLongClick();
        // The dialog's list items give the action order checked below; index 4 is Share.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.append(items.getAdapter().getItem(i)).append('|');
        assertEquals("Track info|Ringtone|Notification sound|Alarm sound|Share|", titles.toString());
        shadowOf(items).performItemClick(4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(share);
        // For the remote row the share text also carries the track's URL after its title.
        assertEquals("Listening to Remote Episode http://localhost:38741/audio/episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The interstitial helper records the item of the first Paused broadcast while it waits for one.
    @Test
    public void interstitialRecordsPausedItem() {
        // The receiver is unregistered and the application's onCreate is run again, so
        // registration happens afresh before awaitingItem is set.
        InterstitialHelperBase.unregisterReceiver(host.app);
        host.app.onCreate();
        InterstitialHelperBase.awaitingItem = true;
        tapRow(1);
        click(R.id.pause);
        // Pausing sends the Paused broadcast. The helper must record the track from row 1 and
        // clear awaitingItem.
        assertEquals("Evening Tone", InterstitialHelperBase.currentItem.title);
        assertTrue(!InterstitialHelperBase.awaitingItem);
    }

    // Glide finds the app's module through the manifest's meta-data.
    @Test
    public void glideFindsTheModule() {
        // ManifestParser reads the GlideModule meta-data from the manifest, and exactly one module
        // must be found.
        java.util.List<com.bumptech.glide.module.GlideModule> modules = new com.bumptech.glide.module.ManifestParser(host.app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
