/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome as a broadcast. LOAD reads a saved
 * PlaylistFile and keeps it only if it is young enough. EXPAND rebuilds the current playlist from
 * four string-array resources with a Builder and may then save it. SAVE writes the current
 * playlist to a private file. LOAD and EXPAND replace a static current playlist that EXPAND and
 * SAVE read, so those two need an earlier successful LOAD or EXPAND. Each status is mirrored into
 * SharedPreferences for the static query methods, and CANCEL is caught in onStartCommand on the
 * main thread so it can flag work the worker has under way.
 */
package com.mivorio.dev675887.app760143;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev675887.app760143.Playlist.Builder;
import com.mivorio.dev675887.app760143.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev675887.app760143.Playlist.PlaylistFile.State.*;
import static com.mivorio.dev675887.app760143.PlaylistManagerStatus.*;

public class Audio276029_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; nothing resets it, so it stays set for the rest of this service instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; onDestroy and the error and not-loaded
     * broadcasts read it, while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistManagerStatus status           = UNKNOWN;
    // Hold the PlaylistFile so that it can be cancelled.
    private volatile PlaylistFile  playlistFile;
    // Hold the Builder so that it can be cancelled.
    private volatile Builder builder;

    //////////////////////////////////////////////////////////////////////
    // Static members
    //////////////////////////////////////////////////////////////////////
    // The current playlist - holds the last successfully loaded or expanded Playlist.
    private static Playlist currentPlaylist;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Constructors etc.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Audio276029_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio276029_PlaylistManager");
    }


    //////////////////////////////////////////////////////////////////////
    // static members
    //////////////////////////////////////////////////////////////////////
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any one service instance and is shared with callers in
        // the same process.
        return currentPlaylist;
    }

    /**
     * Called by LOAD and EXPAND just before their success broadcasts, so receivers that call
     * getCurrentPlaylist on the broadcast already see the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component without a
     * reference to the running service; UNKNOWN comes back when nothing has been stored yet.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager", MODE_PRIVATE);
        // The contains check keeps a fresh install at UNKNOWN rather than reaching valueOf.
        if (prefs != null && prefs.contains("STATUS")) {
            // Names are written by setStatus with name(), so they round-trip; Enum.valueOf throws
            // IllegalArgumentException for a stored string that matches no constant.
            status = Enum.valueOf(PlaylistManagerStatus.class, prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only for EXPANDING; a finished expansion is EXPANDED and no longer counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    /**
     * EXPANDING counts as loading; for example, status EXPANDING gives true here and in isSaving,
     * while FRESH gives false in both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * Busy while loading or saving; EXPANDING counts as both.
     */
    static boolean isBusy(ContextWrapper context) {
        return isLoading(context) || isSaving(context);
    }

    /**
     * EXPANDING counts as saving too, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  overridden methods
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Cancel all actions;
            cancelled = true;
            if (playlistFile != null) {
                // Flag PlaylistFile saving as being cancelled;
                playlistFile.state = CANCELLED;
            }
            if (builder != null) {
                // Flag Playlist expansion as being cancelled;
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation checks for
            // whatever work is still live.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed on for queuing; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // While status is SAVING the file is left to finish writing; otherwise an idle or
        // half-written PlaylistFile is flagged CANCELLED.
        if (status != SAVING && playlistFile != null
                && (playlistFile.state == IDLE
                    || playlistFile.state == WRITING)) {
            // Service is being stopped, so cancel writing of file if possible.
            playlistFile.state = CANCELLED;
        }
        // Only a builder that has started or is running is cancelled; a finished one is left
        // alone.
        if (builder != null
                && (builder.state == Builder.ExpandState.STARTED
                    || builder.state == Builder.ExpandState.RUNNING)) {
            // Service is being stopped, so cancel builder if possible.
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the file named by the FILENAME extra and ends in one of three broadcasts:
            // ERROR for cancellation or a missing name, PLAYLIST_LOADED on success,
            // PLAYLIST_NOT_LOADED otherwise.
            if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.LOAD".equals(action)) {
                // ===============================================================
                // Setup
                // ===============================================================
                final String loadFileName = intent.getStringExtra(
                        "com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME");
                // The default is a day. A value of 0 or less turns the staleness check in
                // loadPlaylist off.
                final long autoExpandMaxAge = intent.getLongExtra(
                        "com.mivorio.dev675887.app760143.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // Set before loading so other components see LOADING; loadPlaylist then overwrites
                // it with FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the
                // file was skipped.
                setStatus(LOADING);

                // A null or empty name skips loading and reports ERROR_LOADING.
                if (loadFileName != null && !"".equals(loadFileName)) {
                    // ===============================================================
                    // Load the PlaylistFile
                    //  This may fail because file is not found, or because the file
                    //  is invalid (not a playlist file) in which cases no playlist
                    //  is returned
                    // ===============================================================
                    Playlist nextPlaylist = loadPlaylist(loadFileName, autoExpandMaxAge);
                    // ===============================================================
                    // Now check if cancelled.
                    // ===============================================================
                    if (cancelled || (playlistFile != null && playlistFile.isComplete())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else if (nextPlaylist != null) {
                        // ===============================================================
                        // If a valid playlist was loaded, broadcast it.
                        // ===============================================================
                        if (nextPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            // The ERROR and PLAYLIST_SAVED broadcasts add the same category, so
                            // receivers can filter all of this service's broadcasts alike.
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(nextPlaylist);
                            bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME",
                                    loadFileName);
                            sendBroadcast(bcastIntent);
                        }
                    } else {
                        // ===============================================================
                        // Failed to load a valid playlist, broadcast a failure message
                        // ===============================================================
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure, e.g. STALE when the file was older than
                        // the max age, NOT_FOUND when no file exists, or LOADING when loadPlaylist
                        // skipped a complete or failed file.
                        bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.STATUS",
                                status.name());
                        bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME",
                                loadFileName);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    // ===============================================================
                    // No file name given, broadcast an error
                    // ===============================================================
                    setStatus(ERROR_LOADING);
                    broadcastError(loadFileName, null);
                }
            } else if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.EXPAND".equals(action)) {
                // ===============================================================
                // Setup...
                // ===============================================================
                setStatus(EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left as the current playlist;
                // with none it reports ERROR_EXPANDING with no ID extra.
                final Playlist playlistToExpand = getCurrentPlaylist();
                Playlist expandedPlaylist;
                // Starts empty so the cancellation and error broadcasts below always have a value
                // to pass once a playlist exists.
                String playlistId = "";
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    final Resources resources = getResources();
                    // The four resource IDs default to 0, which names no resource, so callers must
                    // supply all four as string arrays or getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev675887.app760143.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev675887.app760143.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev675887.app760143.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev675887.app760143.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String loadFileName = intent.getStringExtra(
                            "com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME");
                    // A null name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion has already succeeded.
                    final boolean save = !"".equals(loadFileName)
                                            && intent.getBooleanExtra(
                                                    "com.mivorio.dev675887.app760143.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                    false);
                    if (!cancelled) {
                        // Expand the playlist
                        expandedPlaylist = null;
                        if (playlistToExpand != null) {
                            if (resources != null) {
                                // Stored in the field as well as the local so onStartCommand and
                                // onDestroy can reach it and cancel it mid-build.
                                final Builder builder = Audio276029_PlaylistManager.this.builder = new Builder(playlistToExpand.id,
                                        playlistToExpand.title);
                                if (builder != null) {
                                    // Retrieve data required to expand the playlist
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The playlist's metadata is copied across so only the track
                                    // list differs in the expanded playlist.
                                    builder.createdAt = playlistToExpand.createdAt;
                                    builder.tag = playlistToExpand.tag;
                                    builder.description = playlistToExpand.description;
                                    builder.extras = playlistToExpand.extras;
                                    // The mode too, so that a shuffled playlist gets a new
                                    // shuffle order over the expanded tracks.
                                    builder.playlistMode = playlistToExpand.mode;
                                    expandedPlaylist =
                                            builder.withTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else /* cancelled */ {
                        // Cancelled before expanding: reported once, and not as an error too
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // Returns at once so the status is not overwritten by the checks below.
                        return;
                    }
                    // A cancel that arrived during build is detected here after build returns, and
                    // takes precedence over any playlist it produced.
                    if ((Audio276029_PlaylistManager.this.builder != null)
                        && Audio276029_PlaylistManager.this.builder.isCancelled()) {
                        // Cancelled while building
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the status goes EXPANDED, then, if saving, SAVING and finally
                        // SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);

                        // Create and broadcast an Intent to indicate successful expansion of
                        // the playlist, carrying the ID of the playlist.
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(bcastIntent);
                        }

                        // The save comes after the expansion broadcast, so receivers hear about
                        // the new playlist before it is written.
                        if (save) {
                            savePlaylist(expandedPlaylist, loadFileName);
                        }
                    } else /* expandedPlaylist == null */ {
                        // ===============================================================
                        // Failed to expand the playlist, broadcast an error
                        // ===============================================================
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else /* playlistToExpand == null */ {
                    // ===============================================================
                    // Failed to expand the playlist, broadcast an error
                    // ===============================================================
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE needs no checks here: savePlaylist reports ERROR_SAVING when there is no
                // current playlist or no file name.
                setStatus(SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String savePlaylistFileName = intent.getStringExtra(
                        "com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, savePlaylistFileName);
            } else if ("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Private methods
    //
    ////////////////
    // Utility methods
    ////////////////
    private void setStatus(PlaylistManagerStatus newStatus) {
        // The field is updated first so broadcastError, which reads it, sees the new value even if
        // the preferences are unavailable.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since it is sent as the STATUS extra; FILENAME and PLAYLIST_ID
     * are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(bcastIntent);
    }

    /**
     * Returns a playlist only when the file reads correctly and passes the age check; every other
     * outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String fileName, long autoExpandMaxAge) {
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so a CANCEL can reach the file while it is being
        // read.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before reading so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A complete or failed file yields no playlist and leaves the status unchanged.
                if (playlistFile.isComplete() || playlistFile.state == FAILED) {
                    // We won't load this file as either it has been flagged as not to be loaded
                    // or reading it failed.
                } else if (autoExpandMaxAge > 0
                        && (now - playlistFile.savedAt < 0
                            || now - playlistFile.savedAt > autoExpandMaxAge)) {
                    // saved playlist is too old: time elapsed exceeds max age
                    setStatus(STALE);
                } else /* The saved playlist is fresh enough to use */ {
                    // The Playlist is built from the file's contents and this service as context.
                    loadedPlaylist = new Playlist(playlistFile, this);
                    setStatus(FRESH);
                }
            } catch (FileNotFoundException e) {
                // no saved playlist
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                // exception reading saved playlist
                e.printStackTrace();
                // Caught after FileNotFoundException because it is the broader type; the other
                // order would not compile.
                setStatus(ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistFile to a private app file and broadcasts
     * PLAYLIST_SAVED; any rejected input or IOException ends in ERROR_SAVING and an ERROR
     * broadcast with the file name.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        //////////////////////////////////////////////////
        // Guard against invalid parameter values
        //////////////////////////////////////////////////
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            //////////////////////////////////////////////////
            // Indicate that the playlist is being saved
            //  to a file..
            //////////////////////////////////////////////////
            setStatus(SAVING);
            //////////////////////////////////////////////////
            // Create the PlaylistFile ready to be written
            //////////////////////////////////////////////////
            playlistFile = new PlaylistFile(playlistToSave);
            // The outer try gathers write, flush and close failures into one place so they all
            // reach the single error report at the end.
            try {
                if (playlistFile != null) {
                    DataOutputStream to = null;
                    try {
                        // WRITING lets onDestroy tell an unfinished write apart from a finished
                        // one.
                        playlistFile.state = WRITING;
                        //////////////////////////////////////////////////
                        // Open the file for writing
                        //////////////////////////////////////////////////
                        to = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                        //////////////////////////////////////////////////
                        // Write the playlist
                        //////////////////////////////////////////////////
                        playlistFile.write(to);
                        // WRITTEN is set only after write returns without an exception.
                        playlistFile.state = WRITTEN;
                    } catch (IOException e) {
                        // The state is marked FAILED before rethrowing so the file's record shows
                        // the failure.
                        playlistFile.state = FAILED;
                        throw e;
                    } finally {
                        //////////////////////////////////////////////////
                        // Close the file
                        //////////////////////////////////////////////////
                        if (to != null) {
                            try {
                                // Flushing pushes the buffered bytes to the file before it is
                                // closed, and the file is closed even if flushing throws. If this
                                // throws after a failed write, it replaces the write exception.
                                try {
                                    to.flush();
                                } finally {
                                    to.close();
                                }
                            } catch (IOException e) {
                                // Rethrown to the outer catch, which turns close failures into
                                // ERROR_SAVING like write failures.
                                throw e;
                            }
                        }
                    }
                    //////////////////////////////////////////////////
                    // Indicate that the playlist is saved
                    //////////////////////////////////////////////////
                    setStatus(SAVED);
                    //////////////////////////////////////////////////
                    // Broadcast an event to indicate save completed
                    //////////////////////////////////////////////////
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(
                            "com.mivorio.dev675887.app760143.Audio276029.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.mivorio.dev675887.app760143.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(bcastIntent);
                }
                // Returning here skips the error report below, which is reached only by invalid
                // input or a caught IOException.
                return;
            } catch (IOException e) {
                // The stack trace is only logged; the failure is reported through the status and
                // broadcast below.
                e.printStackTrace();
            }
        }
        //////////////////////////////////////////////////
        // Report an error - SAVE cannot proceed because
        //  the playlist or filename is missing, or
        //  writing the file failed.
        //////////////////////////////////////////////////
        setStatus(ERROR_SAVING);
        // fileName may be null here, in which case broadcastError leaves out the FILENAME extra.
        broadcastError(fileName, null);
    }
}
