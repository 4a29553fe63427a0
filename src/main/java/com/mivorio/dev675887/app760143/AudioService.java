/*
 * Commands arrive through onStartCommand, and bound callers use the public methods on the same
 * instance. Both paths meet in play(), which resets the single MediaPlayer and sets its source: a
 * given path, an asset under the playlist's folder, or the item's uri. It then prepares
 * asynchronously; onPrepared starts or pauses the track, onCompletion asks the playlist for the
 * next index, and onError or a bad source ends in fail(). Every state change goes through
 * setState, which copies it into the playlist for the list rows and broadcasts it. Play commands
 * do nothing until setPlaylist has been called.
 */
package com.mivorio.dev675887.app760143;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service behind the player controls. It plays the tracks of its playlist through one
 * MediaPlayer, takes play/pause/stop/previous/next intents, follows the playlist's repeat and
 * shuffle modes when a track ends, and reports its state, track, title, seeks and errors as
 * broadcasts. It also plays a downloaded file when the audio cache reports it with AUTOPLAY.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Milliseconds to seek to once the next track is prepared; 0 for none. */
    public int resumePosition;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** A downloaded file played in place of the current item's own source, or null. */
    private String localPath;
    /**
     * Sent in every STATE_CHANGED broadcast. Each start intent may replace it; an intent without
     * the extra keeps the last value.
     */
    private int playerType;
    /**
     * Whether a downloaded file prepared for an AUTOPLAY broadcast may start on its own. The
     * receiver sets it; the activity clears it when it reattaches, which leaves such a file paused
     * at its start. Tracks started by a play intent always start.
     */
    private boolean playWhenReady;

    /**
     * Acts only on AUTOPLAY reports. The downloaded file is matched to a track by exact uri
     * string, and the first matching index wins.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
            String path = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.TO_PATH");
            if (!intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", false)
                    || uri == null || path == null || playlist == null) {
                return;
            }
            for (int index = 0; index < playlist.size(); index++) {
                if (uri.equals(playlist.getItemUri(index))) {
                    playWhenReady = true;
                    play(index, path);
                    return;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Takes both a new download and a file already in the cache. The filter requires
        // CATEGORY_DEFAULT, so senders must add that category for their broadcast to arrive.
        IntentFilter filter = new IntentFilter("com.mivorio.dev675887.app760143.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from reaching this
        // receiver; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no AUTOPLAY report can call play on a player that is being
        // released.
        unregisterReceiver(cacheReceiver);
        stop();
        // Once released, the player must not be used again; this instance ends with it.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, built around this instance so that bound callers
        // reach the public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent just to sit idle.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;
        // Read before the action is checked, so even a pause or stop command updates the type
        // reported in later broadcasts.
        playerType = intent.getIntExtra("com.mivorio.dev675887.app760143.extra.PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            handlePlay(intent.getIntExtra("com.mivorio.dev675887.app760143.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null) {
                // Next passes MANUAL so the playlist can tell a user skip from a track ending; an
                // invalid index leaves playback as it is.
                int index = getNextAction().equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
                if (playlist.isValidIndex(index))
                    play(index, null);
            }
        }
        // "com.mivorio.dev675887.app760143.audio.action.START" only binds; nothing to do here.
        return START_NOT_STICKY;
    }

    /** Index -1 means the playlist's current track, or the first one when there is none. */
    private void handlePlay(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Stopped is excluded so that after a stop the same track is prepared again, instead of
        // calling start on a reset player.
        if (state != PlaybackState.Stopped && AudioItem.isSame(item, currentItem)) {
            // The same track keeps going; a paused one resumes.
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index, null);
    }

    /** Makes the track at index current and prepares it, from path when given. */
    private void play(int index, String path) {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced, so replaying the same track sends no
        // TRACK_CHANGED.
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        // Null for an ordinary play, which also ends any earlier cache-file playback; isStreaming
        // and onPrepared read this field.
        localPath = path;
        if (changed)
            broadcast(new Intent("com.mivorio.dev675887.app760143.broadcast.TRACK_CHANGED"));
        // reset returns the player to the idle state from any state, which setDataSource requires.
        player.reset();
        try {
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty
                // folder opens the uri at the assets root. openFd works only on assets stored
                // uncompressed.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A bad source stops playback and reports an error without ever reaching Preparing.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        Intent text = new Intent("com.mivorio.dev675887.app760143.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mivorio.dev675887.app760143.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        // Returns at once. onPrepared or onError follows later on the main thread, since the
        // player was created in onCreate.
        player.prepareAsync();
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
    }

    /** Stops and reports that the current track cannot be played. */
    private void fail() {
        stop();
        Intent error = new Intent("com.mivorio.dev675887.app760143.broadcast.ERROR");
        error.putExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so playback begins at the saved position.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // Only cache files wait on playWhenReady. Leaving the state Paused with the file loaded
        // lets a later play intent for the same track resume it.
        if (localPath != null && !playWhenReady) {
            setState(PlaybackState.Paused);
            return;
        }
        // Cleared so that the flag covers one prepared file only.
        playWhenReady = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist choose what follows; an invalid index stops playback and
        // resets the player.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (playlist != null && playlist.isValidIndex(index))
            play(index, null);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so AudioListAdapter can mark the current row without reaching
        // the service.
        if (playlist != null)
            playlist.playerState = newState;
        Intent changed = new Intent("com.mivorio.dev675887.app760143.broadcast.STATE_CHANGED");
        changed.putExtra("com.mivorio.dev675887.app760143.extra.STATE", newState.name());
        changed.putExtra("com.mivorio.dev675887.app760143.extra.PLAYER_TYPE", playerType);
        // May be null before any track has been chosen.
        changed.putExtra("com.mivorio.dev675887.app760143.extra.CURRENT_ITEM", currentItem);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, which filters that require it, like the one in
        // onCreate, need in order to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network, not from an asset, a local file or the cache. */
    public boolean isStreaming() {
        // A track played from a cache path counts as not streaming, even when its uri is remote.
        return currentItem != null && localPath == null
                && (currentItem.isRemote() || currentItem.type != null && currentItem.type.isLiveStream());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return "com.mivorio.dev675887.app760143.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev675887.app760143.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev675887.app760143.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev675887.app760143.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev675887.app760143.audio.action.NEXT";
    }

    /** The current track's title, or its uri when it has none; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Seeks only with a track loaded. While Preparing or Stopped the request is dropped and
        // nothing is broadcast; to seek in a track not yet prepared, set resumePosition instead.
        if (isPrepared()) {
            player.seekTo(position);
            Intent moved = new Intent("com.mivorio.dev675887.app760143.broadcast.POSITION_CHANGED");
            moved.putExtra("com.mivorio.dev675887.app760143.extra.SEEK_POSITION", position);
            broadcast(moved);
        }
    }

    /** Milliseconds into the current track, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
