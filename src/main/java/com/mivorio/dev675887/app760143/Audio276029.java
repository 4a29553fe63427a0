/*
 * Shows a playlist of audio tracks in a list with play controls, drives playback through a bound
 * AudioService and keeps per-track download marks in step through a bound AudioCacheService.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes that, so
 * audioService, the cache service, seekBar and the receivers are meant to be used between those
 * two calls. The playlist is either built in onCreate from resource arrays or loaded and expanded
 * by Audio276029_PlaylistManager, whose broadcasts replace this.playlist, redraw the list and hand
 * the playlist to the audio service. Buttons, the per-track context menu and the options menu
 * become intents for the audio or cache service, shuffle and repeat changes stored in shared
 * preferences, a permission chain for setting sounds, and track info dialogs that background tasks
 * fill through the shared handler.
 */
package com.mivorio.dev675887.app760143;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity itself is the click listener for every control button and the adapter's item click
 * and context menu listener, so all user actions on the list and the controls arrive at methods of
 * this class.
 */
public class Audio276029 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigation helper;
    /**
     * Set only by onToolbarSwatchReady when it gets a background other than -1, and then painted
     * onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText. It is saved and restored with the bundle so the controls
     * title survives recreation, and the service receiver compares it with the no_track string to
     * decide whether to blank the title when playback stops.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy. It stays set after a disconnect,
     * so code checks it for null rather than checking audioBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Context menu actions call it directly when present and
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop; its worker reads this
     * activity's playlist and services.
     */
    private CacheScanTask scanTask;
    /**
     * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved while dialog 2 shows, restored in
     * onCreate, reset to 0 for each fresh lookup and applied after the dialog lays out its text.
     */
    int trackInfoScrollY;
    /**
     * These six trackInfo strings are filled just before showDialog(2), shown by onPrepareDialog,
     * and saved and restored with the bundle, so a recreated dialog shows the same text without a
     * new lookup. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 shows. It is saved as a
     * parcelable, and each lookup path clears it once it hands off a result.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it and clears this field.
     */
    InfoTask infoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they match, onPrepareDialog skips the
     * metadata fetch and shows basic info. It is restored from and saved to the bundle under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the list comes from the playlist manager instead of the
     * fixed resource arrays; it decides whether onStop saves the list and whether onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter call starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null when the menu has not been built or has no
     * refresh item; showRefreshIndicator needs it to set the spinner view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show it once the menu is built. It is saved across recreation.
     */
    private boolean progressOnActionReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and onSaveInstanceState saves it so recreation knows to restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and by the service's own instance when the two match on connect.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    /**
     * Looked up again by updateSeekBar and set to null in onStop, which also ends the
     * progressUpdater loop because that runnable needs a seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; playTrack and onStop set it to null, and updateSeekBar treats null as a
     * cue to refresh the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; -1 when
     * absent, and then passed as is to ActivityTitles.get for the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Which sound the user asked for: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It is
     * held across the write-settings screen and the permission prompt and doubles as the
     * permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track for the pending sound request, or -1; onRequestPermissionsResult
     * reads it because the permission callback carries no position.
     */
    private int pendingPermissionCode = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Single reused toast, created on first use by showToast.
     */
    private Toast toast;
    /**
     * Tint colors set by applyColorScheme; primary marks active controls and secondary marks the
     * shuffle and repeat buttons when they are off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * audioBound is true from onServiceConnected until unbind or disconnect. audioBinding is set
     * when a bind is issued and cleared in onStop.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * These flags decide which entries the context menu shows and which groups
     * onContextItemSelected acts on; the constructor sets all five to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the next blink step applies to the current time label; flipped on each step.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; lookup
     * listeners and showTrackInfo post their dialog changes through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Callback for the AudioService bind made in onStart or playTrack.
     */
    private ServiceConnection audioConnection;
    /**
     * Callback for the AudioCacheService bind made in onStart.
     */
    private ServiceConnection cacheConnection;
    /**
     * Toggles the current time label while playback is paused; started by startBlinking and
     * stopped by stopBlinking.
     */
    private Blinker blinker;
    /**
     * Updates the seek bar and current time once a second while the service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults; the two connections, the blinker and the progress updater are built here as
     * inner objects so they can reach this activity's fields.
     */
    public Audio276029() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is this app's LocalBinder; its serviceRef gives the running
                // AudioService instance.
                Audio276029.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                Audio276029.this.audioBound = true;
                // Now that the service exists, the seek bar, times, title and play or pause button
                // can be filled.
                Audio276029.this.updateSeekBar();
                // Reconnecting to a paused service resumes the blinking time just as the Paused
                // broadcast would.
                if (Audio276029.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio276029.this.startBlinking();
                }
                // Reconciles the two playlists. When the service already holds a non-empty list
                // matching ours, the activity and adapter take the service's instance, so both
                // then share one object and its current index. When the service holds none or an
                // empty one, it gets ours. A non-empty service list that does not match is left
                // alone.
                if (Audio276029.this.playlist != null && Audio276029.this.audioService != null) {
                    Playlist servicePlaylist = Audio276029.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio276029.this.playlist.isSameAs(servicePlaylist)) {
                            Audio276029.this.playlist = servicePlaylist;
                            // resumePosition is reset and setPlayWhenReady(false) is called on
                            // both paths that adopt or hand over a playlist here.
                            Audio276029.this.audioService.resumePosition = 0;
                            Audio276029.this.audioService.setPlayWhenReady(false);
                            AudioListAdapter adapter = (AudioListAdapter) Audio276029.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio276029.this.audioService.setPlaylist(Audio276029.this.playlist);
                        Audio276029.this.audioService.resumePosition = 0;
                        Audio276029.this.audioService.setPlayWhenReady(false);
                    }
                    // A start deferred until the service was bound plays the first track now.
                    if (Audio276029.this.refreshPending) {
                        Audio276029.this.playTrack(0);
                        Audio276029.this.refreshPending = false;
                    }
                }
                // Shuffle and repeat buttons are drawn from the stored modes once the service is
                // in place.
                Audio276029.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference.
                Audio276029.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same binder pattern as the audio connection.
                Audio276029.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Audio276029.this.cacheBound = true;
                AudioCacheService service = Audio276029.this.audioCacheService;
                if ("Audio276029_cache.dat".length() > 0) {
                    // Three cases on the service's current cache file: another name is saved first
                    // and ours is queued to load, the same name clears the queue, and none loads
                    // ours right away.
                    if (service.cacheFileName != null && service.cacheFileName.length() != 0) {
                        if (!"Audio276029_cache.dat".equals(service.cacheFileName)) {
                            service.queuedLoadName = "Audio276029_cache.dat";
                            service.saveCache(service.cacheFileName);
                        } else {
                            service.queuedLoadName = "";
                        }
                    } else {
                        service.loadCache("Audio276029_cache.dat");
                    }
                }
                // The scan brings the cache marks in line with storage and playback.
                Audio276029.this.scanTask = new CacheScanTask();
                // The task reaches the activity through this field, so it must be set before
                // execute.
                Audio276029.this.scanTask.activity = Audio276029.this;
                Audio276029.this.scanTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The loader field is dropped along with the binding.
                Audio276029.this.cacheBound = false;
                Audio276029.this.cacheLoader = null;
            }
        };
        // The blinker runs this step through its own handler and interval; startBlinking and
        // stopBlinking read and set its running flag.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each run sets the current time's visibility from blinkOn and then flips blinkOn.
                // Between runs the time is shown and hidden in turn.
                if (Audio276029.this.currentTimeView != null) {
                    if (Audio276029.this.blinkOn) {
                        Audio276029.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio276029.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio276029.this.blinkOn = !Audio276029.this.blinkOn;
                }
            }
        });
        // Reads the position from the service and shows -1 as 0:00. It posts itself again after
        // 1000 ms only while the service is playing and a seek bar exists, so pausing or onStop
        // ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio276029.this.audioService != null) {
                    if (Audio276029.this.seekBar != null) {
                        int position = Audio276029.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio276029.this.seekBar.setProgress(position);
                            Audio276029.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio276029.this.seekBar.setProgress(position);
                            Audio276029.this.setCurrentTimeText("0:00");
                        }
                        if (Audio276029.this.audioService.isPlaying()) {
                            Audio276029.this.seekBar.postDelayed(Audio276029.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Runs once when the class loads, so the navigation helper is shared by every instance.
        Audio276029.enabled = true;
        Audio276029.helper = new MivorioActivity.ParentNavigation();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            Audio276029.buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the list position, which
     * onContextItemSelected reads back with getItemId. The groups added here are 6 track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, leaving the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // A null item still gets the sound and share entries under a generic header, but no
            // track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio276029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the fixed key material.
        return Audio276029.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // showWriteSettingsDialog. If the permission is now granted and a sound request is still
        // pending, the chain moves on to the storage permission step with the stored request and
        // position; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionCode != -1) {
                    this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionCode = -1;
            }
        }
        // super still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The view id decides the action; a null view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first makes the service hold this playlist and start from the
                    // playlist's current index, or 0 when there is no playlist. The player type
                    // extra is 0 on this path.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev675887.app760143.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev675887.app760143.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio276029.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent only when a service is bound; otherwise the click
                    // does nothing.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself. When
                // not, only the list's current index moves and the rows are redrawn, with nothing
                // played. Without a playlist a toast is shown.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as the previous button, with the MANUAL reason passed to next.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not this.playlist.mode, so it matches what the
                // indicator shows.
                if (this.loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // Item id -1 and unknown groups go to super; each known group returns true even when its
        // checks leave nothing done.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. With write-settings permission the chain goes
                // straight to the storage step; without it a dialog asks for that permission
                // first, and the request and position wait in the pending fields.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, itemId);
                            break;
                        }
                        this.showWriteSettingsDialog(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, itemId);
                            break;
                        }
                        this.showWriteSettingsDialog(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, itemId);
                            break;
                        }
                        this.showWriteSettingsDialog(3, itemId);
                    }
                    break;
                // Share builds text from describeItem; empty text falls back to the listening_to
                // string with this activity's title.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = this.describeItem(audioItem);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and opens progress dialog 3; onPrepareDialog for
                // dialog 3 starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a track that is downloadable and not a live stream,
                // with autoplay true for 11 and false for 12. The bound cache service is called
                // directly; when none is bound, the same request goes out as an intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev675887.app760143.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio276029.buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev675887.app760143.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancel is sent to FileDownloader only for entries in the DOWNLOADING state;
                // other states, QUEUED included, are left as they are.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService service = this.audioCacheService;
                            String uri = audioItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = service.cache.getStatus(uri);
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev675887.app760143.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected position.
                case 14:
                    this.playTrack(itemId);
                    Audio276029.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    Audio276029.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the selected row is the current track of the list
                // the service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart from the beginning: the current playing track is seeked to 0, and the
                // cache service's stored position for the row is set to 0 whenever that service is
                // bound. Rows are redrawn when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or out as an intent when none is bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev675887.app760143.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio276029_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub; a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // Passing NO_ID lets the inflated layout keep its own root id, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons changes their
        // visibility; the other buttons are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain a recycler view; the calls on it are not null-checked.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Matches the full class name against the package name plus "." plus each array entry.
        // With entries A and Audio276029 the match is at index 1; with no match the index stays
        // -1.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!className.equals(prefix + classNames[index])) {
                        index++;
                        continue;
                    }
                } else {
                    index = -1;
                }
                this.activityIndex = index;
                break;
            }
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a lookup was running or the info dialog was showing
            // at save time.
            restoringTrackInfo = this.trackInfoItem != null || wasShowing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restoring the status text repaints the controls title at once.
                this.setTitleText(this.statusText);
            }
            this.progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.refreshPending = false;
        // While the playlist manager is idle, an expandable playlist is loaded from its saved file
        // with a maximum age of a day. It passes 0 instead while track info is being restored. A
        // fixed playlist is built directly from the resource arrays.
        if (!Audio276029_PlaylistManager.isBusy(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start with no dialog to restore passes DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms, as the maximum age.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed playlist gets the stored shuffle and repeat modes and this class's
                // name, and setupAdapter shows it right away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio276029/playlist_760143_675887_276029";
                builder.expandState = Playlist.Builder.ExpandState.NOT_EXPANDABLE;
                Resources resources = this.getResources();
                builder.withTracks(resources.getStringArray(R.array.Audio276029_track_files),
                        resources.getStringArray(R.array.Audio276029_track_titles),
                        resources.getStringArray(R.array.Audio276029_track_descriptions),
                        resources.getStringArray(R.array.Audio276029_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.playlistMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // While the manager is busy the playlist is not requested again. A fresh start reads
            // expandability so the refresh action appears; a restore keeps the saved flags.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion in progress shows the refresh spinner, which may wait in
            // progressOnActionReady until the menu exists.
            if (Audio276029_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the contentAdLayout container.
        AdsHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColorScheme to take the text color from the toolbar theme.
        this.applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info dialog and dialog 3 the lookup progress; both are managed
        // dialogs opened with showDialog.
        switch (id) {
            case 2: {
                // trackInfoView is replaced whenever dialog 2 is created, so onPrepareDialog and
                // onSaveInstanceState use the current dialog's views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag so the dialog is not rebuilt after
                        // recreation.
                        Audio276029.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio276029.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and forgets its item, then removes the dialog so it
                // is not kept as a managed dialog. With no task running, cancel does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio276029.this.infoTask != null) {
                            Audio276029.this.infoTask.cancel(true);
                            Audio276029.this.infoTask = null;
                            Audio276029.this.trackInfoItem = null;
                            Audio276029.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept as an always-shown action with its icon when shareMenuEnabled, and removed
        // otherwise.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction; its reference lets the spinner be
        // set, and a spinner asked for earlier is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressOnActionReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the parent's three-argument version.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running lookup and drops the fields that tie this activity to the looked-up
        // item and the service.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Returns true for handled ids; otherwise super decides.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager rebuilds the playlist.
                this.savePosition();
                this.expandPlaylist();
                Audio276029.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices act only with a playlist; without one they report unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text when the service is prepared and
            // the text is neither empty nor the no_track string, and a remote current item adds
            // its uri after a space. Without a prepared service, the playlist's current item is
            // described. Empty text falls back to the activity title.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle choices return false after changing the mode, so super also gets the
                // item.
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is reported handled even with no service bound.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved each time the activity leaves the
        // foreground.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same pattern: with a value, its heading, rule and text
                // are shown. Without one, all three are removed (gone), so no empty heading is
                // left.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out;
                        // it applies trackInfoScrollY, which is 0 for a fresh lookup and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio276029.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem. Live streams fetch stream metadata
            // unless their uri equals lastBadHtml; other items read tags from an asset or a file.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // The metadata listener hands the result to showTrackInfo, which swaps the
                        // progress dialog for dialog 2.
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                Audio276029.this.showTrackInfo(item, metadata);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // The tag listener clears the task and item, then posts the dialog switch
                    // through the handler. An empty tag title is replaced by the item title, the
                    // stream section is set empty so it hides, and the description comes from the
                    // item.
                    InfoTask.Listener tagListener = new InfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                            Audio276029.this.infoTask = null;
                            Audio276029.this.trackInfoItem = null;
                            if (Audio276029.this.handler != null) {
                                Audio276029.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio276029.this.removeDialog(3);
                                        Audio276029.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio276029.this.trackInfoArtist = artist;
                                        Audio276029.this.trackInfoAlbum = album;
                                        Audio276029.this.trackInfoYear = year;
                                        Audio276029.this.trackInfoShoutcast = "";
                                        Audio276029.this.trackInfoDescription = item.description;
                                        Audio276029.this.trackInfoScrollY = 0;
                                        Audio276029.this.showingTrackInfo = true;
                                        Audio276029.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // Assets are opened under the playlist's folder: folder music and uri
                        // a.mp3 give music/a.mp3, while a null or empty folder uses the uri alone.
                        // This branch needs this.playlist to be set.
                        ShoutcastTask assetTask = new ShoutcastTask(tagListener);
                        this.infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still switches to basic
                            // info built from the item alone.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio276029.this.showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read from their uri
                        // by LocalInfoTask.
                        LocalInfoTask fileTask = new LocalInfoTask(tagListener);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, as after a restore where none was saved, the progress
                // dialog is removed in a posted step.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio276029.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that ensureStoragePermission used as codes; the
        // track position comes from pendingPermissionCode.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so an empty array
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed to super.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: the ad is refreshed and the manager's status picks the
        // next step, EXPANDED expands again and SAVED reloads the file with a day's maximum age.
        // Other statuses do nothing.
        if (this.playlistExpandable) {
            AdsHelper.refresh();
            PlaylistManagerStatus status = Audio276029_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is running; onCreate treats its presence as a
        // reason to restore track info.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // audioBinding prevents a second bind while the first is still pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev675887.app760143.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev675887.app760143.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no pending guard; cacheBound turns true only in onServiceConnected.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev675887.app760143.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each is registered at most once per start.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev675887.app760143.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev675887.app760143.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev675887.app760143.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev675887.app760143.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev675887.app760143.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev675887.app760143.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev675887.app760143.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // onStop cleared seekBar, so this looks it up again and, with a service playing this list,
        // refills it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio276029_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.scanTask != null) {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the views ends the progress loop and makes the next update refresh the title;
        // the spinner is removed from the menu.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the bar's color as it is; the foreground goes to
        // applyColorScheme, where -1 means the theme's text color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorScheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private static String buildEventName() {
        // Returns audio_event, the lowercased type name with _event added.
        return "Audio".toLowerCase() + "_event";
    }

    private void applyColorScheme(int color) {
        // primary comes from the argument, or from the toolbar theme's text color when the
        // argument is -1 and the theme attribute resolves. secondary starts equal to primary and
        // is derived from it through the theme when one resolves. Transport buttons and the title
        // and time labels take primary; shuffle and repeat take secondary.
        if (color == -1) {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request and position first, because the permission answer arrives later in
     * onRequestPermissionsResult and has only these fields to go on. Requests 1, 2 and 3 become
     * the sound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void ensureStoragePermission(int request, int position) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionCode = position;
        // Without the storage permission, a rationale dialog is shown when the system says one is
        // due; otherwise the system prompt opens at once. Either way the answer returns to
        // onRequestPermissionsResult under the request number.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks for the permission with the pending request as
                        // its code. The negative button and any other value drop the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio276029.this.pendingPermissionRequest = -1;
                                Audio276029.this.pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request value doubles as the request code.
                                ActivityCompat.requestPermissions(Audio276029.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio276029.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio276029.this.pendingPermissionRequest = -1;
                                Audio276029.this.pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio276029.this.pendingPermissionRequest = -1;
                        Audio276029.this.pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // With the permission already granted the sound is set now, and the pending pair is
            // cleared since no callback will follow.
            switch (request) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionCode = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only these three types are valid. Any other type throws, including the error
                // paths in setRingtone, which call this for their message.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setRingtone(int position, int type) {
        // Sounds are set only while external storage is mounted read-write, and only for items
        // that are not live streams. A ringtone also needs a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // A position outside the playlist is treated like a missing item.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be set; the toast names the sound type.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // which does the work; its result broadcasts reach setRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev675887.app760143.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev675887.app760143.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev675887.app760143.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showWriteSettingsDialog(int request, int position) {
        // The pending pair is stored before asking, since onActivityResult continues from it when
        // the user comes back.
        this.pendingPermissionRequest = request;
        this.pendingPermissionCode = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio276029.this.pendingPermissionRequest = -1;
                        Audio276029.this.pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The positive button opens the system screen for this app's
                        // write-settings grant, with request code 50 so onActivityResult can
                        // resume the chain.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev675887.app760143"));
                        Audio276029.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio276029.this.pendingPermissionRequest = -1;
                        Audio276029.this.pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio276029.this.pendingPermissionRequest = -1;
                Audio276029.this.pendingPermissionCode = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing the dialog
        // without a button goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // Reusing one toast makes a new message replace the one on screen; null or empty text
        // shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        // Pause shows only when the caller says playing and the service is playing this list; in
        // every other case play shows. When both buttons exist, exactly one is visible.
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is enabled only while the service plays this list. Its maximum is the track
        // duration and its progress the current position, with -1 values shown as 0:00; an
        // unprepared service leaves progress at 0.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // A playing service starts the once-a-second progressUpdater.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is the one playing; the time
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio276029.this.audioService != null) {
                            if (Audio276029.this.isPlayingThisPlaylist()) {
                                Audio276029.this.audioService.seekTo(progress);
                            }
                            Audio276029.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetProgress() {
        // Puts the seek bar and current time back to zero, looking the bar up again if onStop
        // cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setTitleText(String text) {
        // Records the text in statusText even when no title view exists, so it is still saved with
        // the bundle.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The current index is set even when nothing else happens. The item is taken from the
        // adapter's playlist; with no adapter, no item at that index or no service, nothing is
        // played.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && this.audioService != null) {
            // The service gets this playlist and a play intent with the index; the title view is
            // dropped so the next update refreshes the title.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev675887.app760143.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // When not bound, the same intent also binds, and onServiceConnected then fills the
            // seek bar; when bound, the bar is refreshed now.
            if (!this.audioBound) {
                this.audioBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // The manager gets a template playlist with the fixed path, stored modes and this class
        // name, plus the resource array ids and file name to expand into, and is told to save
        // after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast to
        // playlistManagerReceiver, and the spinner shows meanwhile.
        Intent intent = new Intent("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio276029_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio276029/playlist_760143_675887_276029";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.playlistMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The template is set before startService so it is in place when the intent is sent.
        Audio276029_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276029_track_files);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276029_track_titles);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276029_track_descriptions);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276029_track_types);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME", "Audio276029_playlist.json");
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file with maxAgeMillis as the age limit. The
        // reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads the receiver to
        // expand instead.
        Intent intent = new Intent("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.LOAD", null, this, Audio276029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME", "Audio276029_playlist.json");
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void setupAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created on first use; later calls swap in the new playlist and keep
            // the same adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls to the row savePosition stored under listIndex, or 0 when none was stored.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another playlist; either way the flag is cleared. A service paused on this same list
            // stays paused.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Stored under REPEAT_MODE by setRepeatMode as the enum name, with OFF as the default when
        // nothing is stored. The fallbacks to the playlist, the service and then OFF apply only
        // when getSharedPreferences returns null. valueOf throws on a stored name that is not a
        // RepeatMode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev675887.app760143.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        // Same scheme as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev675887.app760143.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.mode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        // Shuffle on keeps the current image and tints it primary; sequential and any other mode
        // set the shuffle image with the secondary tint.
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        // Applies the mode to this playlist, reshuffling it when shuffle is turned on.
        if (this.playlist != null) {
            this.playlist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service playlist gets the same mode. For shuffle it copies this list's order when
        // this list has one and the sizes agree or the service list is empty, so both follow the
        // same sequence. An order of 10 with 10 service items is copied; 12 service items make the
        // service shuffle on its own.
        if (servicePlaylist != null) {
            servicePlaylist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean copied;
                if (this.playlist != null) {
                    if (this.playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copied = true;
                    } else {
                        copied = false;
                    }
                } else {
                    copied = false;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The choice is stored with commit, which writes synchronously, so loadShuffleMode reads
        // the new value straight away.
        this.updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev675887.app760143.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both tinted
        // primary; OFF and any other mode show the repeat image tinted secondary.
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the playlist, the indicator and the stored value all get the new mode; a
        // null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev675887.app760143.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both buttons are drawn from the stored modes.
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    private void savePosition() {
        // Stores the first fully visible row, and with a playlist its player state name and
        // current track index, in this activity's own preferences file.
        if (this.layoutManager != null) {
            // NO_POSITION (no row fully visible, such as an empty list) is stored as 0, so the
            // restore scroll stays in range.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.SAVE", null, this, Audio276029_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME", "Audio276029_playlist.json");
        // setCurrentPlaylist runs before startService so the playlist to save is in place when the
        // SAVE intent is sent.
        Audio276029_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /** Hands the playlist to the service, keeping the service's current track selected in it. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefault();
                Playlist own = this.playlist;
                boolean same;
                // same is true when this.playlist is the service's instance or matches it field by
                // field, items and shuffle order included; then only the player state is copied
                // before the hand-over.
                if (own == servicePlaylist) {
                    same = true;
                } else if (own instanceof Playlist) {
                    if (ObjectsUtil.equal(servicePlaylist.title, own.title) && ObjectsUtil.equal(servicePlaylist.id, own.id)
                            && ObjectsUtil.equal(servicePlaylist.activityClass, own.activityClass) && ObjectsUtil.equal(servicePlaylist.folder, own.folder)
                            && ObjectsUtil.equal(servicePlaylist.mode, own.mode) && ObjectsUtil.equal(servicePlaylist.sourceType, own.sourceType)
                            && ObjectsUtil.equal(servicePlaylist.repeatMode, own.repeatMode) && ObjectsUtil.equal(servicePlaylist.expandState, own.expandState)
                            && ObjectsUtil.equal(servicePlaylist.items, own.items) && ObjectsUtil.equal(servicePlaylist.shuffleOrder, own.shuffleOrder)) {
                        same = true;
                    } else {
                        same = false;
                    }
                } else {
                    same = false;
                }
                if (!same) {
                    // A service playlist that does not match the new one by isSameAs is left in
                    // place and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds where the playing item sits in the new list. The service's current
                    // index is kept when it still holds the service's current item; otherwise the
                    // item is searched by equals, then by uri ignoring case. If the service is at
                    // index 3 but playing an item found at 5 in the new list, 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    located: {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem current = this.audioService.getCurrentItem();
                            if (current != null) {
                                found: {
                                    if (newPlaylist.items != null && current != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (current.equals(newPlaylist.items.get(index))) {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = current.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break located;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // A result of -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before the service takes it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // path the service gives for it.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private String describeItem(AudioItem item) {
        String text;
        // Builds title (artist, album, year) from the parts present, then adds the uri after a
        // space for remote items. Title Song, artist Band, album Live and no year give Song (Band,
        // Live). With no title the uri alone is used, without details, and a non-empty result is
        // wrapped in the listening_to string.
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Empty text lets the callers fall back to the activity title.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata that is present and not the empty() instance puts the song title under the
        // station title, separated by two line separators, and builds a stream block of status,
        // listener, peak, maximum and bitrate lines; status 0 reads as offline. Otherwise the
        // title is the item's and the block is empty. Artist, album and year are cleared so those
        // sections hide.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the lookup fields at once, then posts the switch from progress dialog 3 to the
        // filled info dialog 2 with the scroll reset.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio276029.this.removeDialog(3);
                    Audio276029.this.fillTrackInfo(item, metadata);
                    Audio276029.this.trackInfoScrollY = 0;
                    Audio276029.this.showingTrackInfo = true;
                    Audio276029.this.showDialog(2);
                    Audio276029.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void showRefreshIndicator() {
        // Without a menu item yet, the request is kept in progressOnActionReady and honored by
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressOnActionReady = false;
        } else {
            this.progressOnActionReady = true;
        }
    }

    private void hideRefreshIndicator() {
        // The deferred request is cleared too, so a later menu build shows no spinner.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressOnActionReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            Blinker currentBlinker = this.blinker;
            // The running flag keeps repeated calls from posting the task twice.
            if (!currentBlinker.running) {
                currentBlinker.handler.postDelayed(currentBlinker.task, currentBlinker.interval);
                currentBlinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Leaves the current time visible after stopping, whichever phase the blink was in.
        if (this.blinker != null && this.currentTimeView != null) {
            Blinker currentBlinker = this.blinker;
            currentBlinker.handler.removeCallbacks(currentBlinker.task);
            currentBlinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when a service is bound and its playlist matches this.playlist by isSameAs; many
        // controls and the service receiver act only when this holds.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE is the only value
        // that does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (Audio276029.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev675887.app760143.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name, since valueOf parses it.
                    String state = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev675887.app760143.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and zeroes progress;
                        // Stopped zeroes progress, shows play and clears the title unless it is
                        // already no_track; Playing refreshes the seek bar, restarting the
                        // progress loop; Paused shows play and starts the blinking time.
                        // Preparing, Stopped and Playing end any blinking.
                        case Preparing:
                            if (Audio276029.this.audioService != null) {
                                Audio276029.this.setTitleText(Audio276029.this.audioService.getNowPlayingText());
                            }
                            Audio276029.this.updatePlayPauseButtons(true);
                            Audio276029.this.stopBlinking();
                            if (Audio276029.this.seekBar != null) {
                                Audio276029.this.seekBar.setProgress(0);
                            }
                            Audio276029.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio276029.this.resetProgress();
                            Audio276029.this.updatePlayPauseButtons(false);
                            Audio276029.this.stopBlinking();
                            if (Audio276029.this.statusText != null
                                    && !Audio276029.this.statusText.equals(Audio276029.this.getString(R.string.no_track))) {
                                Audio276029.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Audio276029.this.updateSeekBar();
                            Audio276029.this.updatePlayPauseButtons(true);
                            Audio276029.this.stopBlinking();
                            break;
                        case Paused:
                            Audio276029.this.updatePlayPauseButtons(false);
                            Audio276029.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the playing row's marks update.
                    RecyclerView.Adapter adapter = Audio276029.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev675887.app760143.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and the time label directly, with 0 when
                    // the extra is missing.
                    if (Audio276029.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev675887.app760143.extra.SEEK_POSITION", 0);
                        Audio276029.this.seekBar.setProgress(position);
                        Audio276029.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev675887.app760143.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty now-playing text becomes no_track. Non-empty text is blanked while the
                    // service is stopped and the title is not no_track, so a stopped player shows
                    // no stale title.
                    String text = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio276029.this.audioService != null && Audio276029.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio276029.this.statusText != null
                                && !Audio276029.this.statusText.equals(Audio276029.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio276029.this.getString(R.string.no_track);
                    }
                    Audio276029.this.setTitleText(text);
                } else if (!"com.mivorio.dev675887.app760143.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev675887.app760143.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; TRACK_CHANGED takes no action here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio276029.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev675887.app760143.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev675887.app760143.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies to load, expand and save requests.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when no service is bound or the service holds a playlist
                // other than the current one, which also keeps the later setPlaylist call from
                // running without a service. The check uses the playlist from before the
                // replacement.
                if (Audio276029.this.audioService == null
                        || Audio276029.this.audioService.getPlaylist() != null
                        && !Audio276029.this.audioService.getPlaylist().isSameAs(Audio276029.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = Audio276029.this.loadRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio276029.this.loadShuffleMode();
                Playlist loaded = Audio276029_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio276029.this.playlist = loaded;
                    Audio276029.this.playlist.repeatMode = repeatMode;
                    Audio276029.this.playlist.mode = playlistMode;
                    Audio276029.this.syncServicePlaylist(Audio276029.this.playlist);
                    Audio276029.this.setupAdapter();
                    Audio276029.this.updateModeIndicators();
                    // The loaded list is saved back through the manager, then the seek bar is
                    // refreshed and blinking starts if the service is paused on it.
                    Audio276029.this.savePlaylist();
                    if (updateService) {
                        Audio276029.this.audioService.setPlaylist(Audio276029.this.playlist);
                        Audio276029.this.audioService.resumePosition = 0;
                    }
                    Audio276029.this.updateSeekBar();
                    if (Audio276029.this.audioService != null && Audio276029.this.isPlayingThisPlaylist()
                            && Audio276029.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio276029.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio276029.this.expandPlaylist();
            } else if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the save or seek bar refresh; the spinner
                // is hidden whether or not a playlist came back.
                if (Audio276029.this.audioService == null
                        || Audio276029.this.audioService.getPlaylist() != null
                        && !Audio276029.this.audioService.getPlaylist().isSameAs(Audio276029.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio276029.this.loadRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio276029.this.loadShuffleMode();
                Playlist expanded = Audio276029_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio276029.this.playlist = expanded;
                    Audio276029.this.playlist.repeatMode = repeatMode;
                    Audio276029.this.playlist.mode = playlistMode;
                    Audio276029.this.syncServicePlaylist(Audio276029.this.playlist);
                    Audio276029.this.setupAdapter();
                    Audio276029.this.updateModeIndicators();
                    if (updateService) {
                        Audio276029.this.audioService.setPlaylist(Audio276029.this.playlist);
                        Audio276029.this.audioService.resumePosition = 0;
                    }
                }
                Audio276029.this.hideRefreshIndicator();
            } else if (!"com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Saved needs no action; an error status of ERROR_EXPANDING hides the spinner and
                // other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio276029.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Started after the cache service connects, it checks each playlist item's cache entry against
     * storage, the network and playback. doInBackground runs on a worker thread and reads the
     * activity's fields and services from there; the Boolean result says whether any entry
     * changed.
     */
    final class CacheScanTask extends AsyncTask {
        Audio276029 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageMounted;
                // Read-only storage still counts as mounted, since cached files can be read.
                if (!Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageMounted = false;
                } else {
                    storageMounted = true;
                }
                boolean connected = NetworkChecker.isConnected();
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // When the service plays another playlist, the playing item is
                    // AudioItem.emptyItem(), and with currentPlaylist false no row gets a playback
                    // state.
                    if (currentPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.emptyItem();
                    }
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem;
                            if (playingItem != null && item.uri != null && playingItem.uri != null) {
                                // Uris are compared after normalizeUri and ignoring case.
                                isPlayingItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            } else {
                                isPlayingItem = false;
                            }
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A complete entry whose file is gone, or whose storage is
                                // unmounted, is marked incomplete.
                                if (cacheItem.complete && !(storageMounted && this.activity.cachedFileExists(uri))) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when the network is up, for
                                // downloadable items that are not live streams; PLAYING or
                                // STREAMING marks on rows not playing now become STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING by the service's
                            // mode, or PAUSED when paused; each of these writes counts as a
                            // change.
                            if (currentPlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getItem(uri).complete
                                    && !(storageMounted && this.activity.cachedFileExists(uri))) {
                                this.activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
