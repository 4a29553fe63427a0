/*
 * Keeps a map of audio items keyed by URI, lets callers use it through the AudioCacheStore
 * interface, and drives downloads, deletions, saves and loads by starting other services. Work
 * goes out as intents to FileDownloader, AudioCacheSaver and AudioCacheLoader. Their results come
 * back as broadcasts to three inner receivers registered in onCreate, which update item state and
 * rebroadcast matching AudioCache.broadcast actions to the app. Status changes in the map are
 * broadcast and also passed to an optional in-process listener. The pending save and load names
 * stop the same file being started twice. onDestroy unregisters the receivers, saves the cache
 * under the name it was last loaded from, and drops the map.
 */
package com.mivorio.dev675887.app760143;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each store method forwards to the cache field after a null check, and returns an empty default
 * when it is null. This is needed because onDestroy sets cache to null, so calls made after
 * teardown return empty values instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Applies FileDownloader progress broadcasts to the cache. Each branch ignores intents whose
     * FROM_URI is missing, empty or not already in the map, so only URIs already present are
     * updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && cache.containsItem(uri)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.TO_PATH");
                    // The status is set before the rebroadcast, so a receiver that calls getStatus
                    // when DOWNLOADING arrives already sees the new state.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(uri, fileName);
                }
            }

            if ("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && cache.containsItem(uri)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.TO_PATH");
                    // Completion is marked before the status changes, so anything reacting to the
                    // DOWNLOADED state finds isComplete true. That flag is what lets download()
                    // skip a second fetch later.
                    cache.setComplete(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY travels from the download request through FileDownloader and back
                    // here, so whoever receives DOWNLOADED knows whether to start playback. It is
                    // false when absent.
                    boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", false);
                    broadcastDownloaded(uri, fileName, playWhenReady);
                }
            }
            else if ("com.mivorio.dev675887.app760143.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && cache.containsItem(uri)) {
                    // A cancelled download only changes the item state; no dedicated AudioCache
                    // broadcast is sent for it.
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev675887.app760143.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && cache.containsItem(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries the URI and the text. Without
                    // one, the no-argument form sends an empty FILE extra and no message.
                    if (message!=null && message.length()>0)
                        broadcastError(uri, message);
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on a result whose file matches pendingSaveName,
     * so results for superseded saves are ignored. All three outcomes clear the save tracking and
     * then start any queued load, so a queued load runs once the save ends, whether it succeeded,
     * was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingSaveName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName!=null && queuedLoadName.length()>0) {
                        // loadCache clears queuedLoadName itself when the names match. Clearing it
                        // again here also covers the case where loadCache returned early because
                        // that file was already loading.
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName!=null && queuedLoadName.length()>0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingSaveName)) {
                    // Saver errors carry no message, so the generic error broadcast with an empty
                    // FILE is used.
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName!=null && queuedLoadName.length()>0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for the file in pendingLoadName only. On LOADED the whole
     * map is replaced by the one carried in the intent, so all item state held before the load is
     * discarded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingLoadName)) {
                    // Records the source file so onDestroy writes the cache back to the same file.
                    cacheFileName = fileName;
                    // The map arrives as a new object, so the listener attached in onCreate stays
                    // on the old map. That is why a listener is attached again below; without it,
                    // status changes would stop being broadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev675887.app760143.extra.AUDIO_CACHE");
                    // A queued load of this same file is dropped, because this result already
                    // satisfies it.
                    if (fileName.equals(queuedLoadName))
                        queuedLoadName = "";
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState state) {
                            broadcastStatus(uri, state);
                            if (listener!=null)
                                listener.onStatusChanged(uri, state);
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingLoadName)) {
                    // A cancelled or failed load leaves the previous map and cacheFileName
                    // unchanged.
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadName = "";
                }
            }
            else if ("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
                if (fileName!=null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Optional in-process observer that receives the same status changes broadcast as
     * STATUS_CHANGE; may be null.
     */
    private AudioCacheStore.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Holds the file of the save in flight, or is empty when none is running. saveCache and the
     * saver receiver both compare against it; saving is set and cleared with it.
     */
    private String pendingSaveName;
    private boolean loading;
    /**
     * Holds the file of the load in flight, or is empty; it is kept together with loading in the
     * same way as the save pair.
     */
    private String pendingLoadName;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for a Service
     * is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * On API 33 and later the receivers are registered as not exported, so only broadcasts from
     * this app reach them; earlier releases have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Stays empty until a load succeeds; while it is empty, onDestroy saves nothing, because
     * saveCache rejects empty names.
     */
    String cacheFileName = "";
    /**
     * Names a load to start as soon as the current save ends; an empty string means none is
     * queued.
     */
    String queuedLoadName = "";
    /**
     * Starts as an empty map, is replaced on each successful load, and is set to null in
     * onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String uri) {
        if (cache!=null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (cache!=null)
            return cache.getCachePath();
        return "";
    }

    /**
     * The listener is kept on the service rather than on the map, so it survives the map being
     * replaced by a load.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemPosition(String uri, int pos) {
        if (cache!=null)
            cache.setItemPosition(uri, pos);
    }

    @Override
    public final void setItemState(String uri, int pos, CacheItem.CacheState state) {
        if (cache!=null)
            cache.setItemState(uri, pos, state);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache!=null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache!=null)
            cache.setPath(uri, path);
    }

    @Override
    public final void setComplete(String uri, boolean isComplete) {
        if (cache!=null)
            cache.setComplete(uri, isComplete);
    }
    
    @Override
    public final boolean containsItem(String uri) {
        if (cache!=null)
            return cache.containsItem(uri);
        return false;
    }

    @Override
    public final boolean isComplete(String uri) {
        if (cache!=null)
            return cache.isComplete(uri);
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (cache!=null)
            return cache.getStatus(uri);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache!=null)
            return cache.getFilePath(uri);
        return "";
    }

    @Override
    public final String getDisplayName(String uri) {
        if (cache!=null)
            return cache.getDisplayName(uri);
        return "";
    }

    @Override
    public final String createFileName(String uri) {
        if (cache!=null)
            return cache.createFileName(uri);
        return "";
    }

    /**
     * Returns true when the file is already cached or a download was started. It returns false for
     * an empty URI, after destroy, or when there is no network. With forceStart false, a complete
     * item whose file still exists is reported ALREADY_IN_CACHE without using the network; with
     * forceStart true, it always fetches again.
     */
    public final boolean download(String audioFile, boolean forceStart, boolean playWhenComplete) {
        if (cache!=null && audioFile!=null && audioFile.length()>0) {
            if (!forceStart && cache.isComplete(audioFile)) {
                String fileName = cache.getFilePath(audioFile);
                File f = new File(fileName);
                // If an item is marked complete but its file has been removed, execution falls
                // through and the file is downloaded again.
                if (f.exists()) {
                    cache.setStatus(audioFile, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(audioFile, fileName, playWhenComplete);
                    return true;
                }
            }
            // Without a network the item status is left as it was and the method returns false.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(audioFile, CacheItem.CacheState.QUEUED);
                String cachePath = cache.getCachePath();
                File f = new File(cachePath);
                // Creates the cache directory and any missing parents so the downloader can write
                // there; an existing directory is left as it is.
                f.mkdirs();

                // The path is stored first so that getFilePath, on the lines below and in later
                // calls, refers to the file about to be written.
                String file = cache.createFileName(audioFile);
                cache.setPath(audioFile, file);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", audioFile);
                downloadIntent.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", cache.getFilePath(audioFile));
                downloadIntent.putExtra("com.mivorio.dev675887.app760143.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", playWhenComplete);
                downloadIntent.putExtra("com.mivorio.dev675887.app760143.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable, so an HTML page served in place of
                // audio is not stored as the file.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev675887.app760143.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the network is available and the item is complete, even if its path is
     * empty or the delete later fails. The actual outcome is reported through the DELETED or ERROR
     * broadcasts.
     */
    public final boolean deleteItem(final String uri) {
        if (cache!=null && uri!=null && uri.length()>0) {
            if (NetworkChecker.isAvailable() && cache.isComplete(uri)) {
                final String fileName = cache.getFilePath(uri);
                if (fileName!=null && fileName.length()>0) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        // The deletion runs through FileDeleteTask and reports back through the
                        // callback, so this method returns before the outcome is known.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // The service's own forwarders, as cache is null once the
                                    // service is destroyed.
                                    setComplete(uri, false);
                                    setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, fileName);
                                }
                                else {
                                    // The error text comes from a string resource with the file
                                    // path filled in.
                                    String errorMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, fileName);
                                    broadcastError(uri, errorMsg);
                                }
                            }
                        }).execute(fileName);
                    }
                    else {
                        // The file is already gone, so the entry is reset to not-complete and
                        // READY directly, with no DELETED broadcast.
                        cache.setComplete(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same extras as DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY), so a receiver can handle a
     * cache hit and a finished download the same way.
     */
    final void broadcastAlreadyInCache(String fromURI, String toFile, boolean playWhenFinished) {
        Intent alreadyInCacheBroadcast = new Intent();
        alreadyInCacheBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", fromURI);
        alreadyInCacheBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toFile);
        alreadyInCacheBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", playWhenFinished);
        sendBroadcast(alreadyInCacheBroadcast);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent downloading = new Intent();
        downloading.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", fromUri);
        downloading.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
    }

    final void broadcastDownloaded(String fromUri, String toFile, boolean playWhenFinished) {
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", fromUri);
        downloadedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toFile);
        downloadedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", playWhenFinished);
        sendBroadcast(downloadedBroadcast);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", fromUri);
        deletedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toFile);
        sendBroadcast(deletedBroadcast);
    }

    /**
     * The state is sent as its enum name, which a receiver can turn back into a value with
     * CacheState.valueOf. The URI goes under FILE rather than FROM_URI.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
        Intent statusChanged = new Intent();
        statusChanged.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.STATUS_CHANGE");
        statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
        statusChanged.putExtra("com.mivorio.dev675887.app760143.extra.STATUS", state.name());
        statusChanged.putExtra("com.mivorio.dev675887.app760143.extra.FILE", fromUri);
        sendBroadcast(statusChanged);
    }

    /**
     * Item errors put the URI under FILE and the text under ERROR_MESSAGE.
     */
    final void broadcastError(String fromUri, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILE", fromUri);
        sendBroadcast(errorBroadcast);
    }

    /**
     * An empty FILE marks an error that is not tied to a single item, as sent for saver and loader
     * failures.
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILE", "");
        sendBroadcast(errorBroadcast);
    }

    final void broadcastSaved(String fileName) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.SAVED");
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
        sendBroadcast(savedBroadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
        sendBroadcast(loadedBroadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
        sendBroadcast(cancelledBroadcast);
    }

    /**
     * Uses the same ERROR action, but FILE carries whatever name the caller passes, with no
     * message.
     */
    final void broadcastError(String fileName) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev675887.app760143.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev675887.app760143.extra.FILE", fileName);
        sendBroadcast(errorBroadcast);
    }

    /**
     * Ignores an empty name or a destroyed service. A repeat request for the file already being
     * saved is dropped. A different name replaces pendingSaveName, so the earlier save's result
     * will then be ignored by the saver receiver.
     */
    final void saveCache(String fileName) {
        if (fileName!=null && fileName.length()>0 && cache!=null) {
            if (fileName.equals(pendingSaveName))
                return;
            Intent saveCache = new Intent(this, AudioCacheSaver.class);
            // The whole map is sent to the saver as a parcelable extra. The cast relies on cache
            // holding an AudioCacheMap, which is true of each value this class assigns to it.
            saveCache.putExtra("com.mivorio.dev675887.app760143.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveCache.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
            saving = true;
            pendingSaveName = fileName;
            startService(saveCache);
        }
    }

    /**
     * Only the file name is sent; the loaded map comes back in the LOADED broadcast. The duplicate
     * rule is the same as in saveCache, and the null check stops loads from starting after
     * onDestroy.
     */
    final void loadCache(String fileName) {
        if (fileName!=null && fileName.length()>0 && cache!=null) {
            if (fileName.equals(pendingLoadName))
                return;
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
            loading = true;
            pendingLoadName = fileName;
            startService(loadCache);
            // Starting the queued file directly satisfies the queue, so the queue is cleared.
            if (fileName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * Each receiver is created and registered only if it does not already exist, and its tracking
     * state is reset only at that point.
     */
    @Override
    public void onCreate() {
        // The identity check against AudioCacheMap.EMPTY replaces that shared empty instance with
        // a fresh map of its own.
        if (cache==null || cache==AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Each status change is broadcast and then passed to the listener field, which is read at
        // call time, so a later setListener call still takes effect.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState state) {
                broadcastStatus(uri, state);
                if (listener!=null)
                    listener.onStatusChanged(uri, state);
            }
        });

        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev675887.app760143.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev675887.app760143.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver==null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                saving = false;
                pendingSaveName = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service is
     * running. START_NOT_STICKY means the system does not recreate the service after the process
     * is killed until it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.START")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
            // A missing or empty name falls back to a fixed default, so SAVE_CACHE and LOAD_CACHE
            // without the extra refer to the same file.
            if (saveFileName==null || saveFileName.length()==0)
                saveFileName = "com.mivorio.dev675887.app760143_cache.dat";
            saveCache(saveFileName);
        }
        else if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
            if (loadFileName==null || loadFileName.length()==0)
                loadFileName = "com.mivorio.dev675887.app760143_cache.dat";
            loadCache(loadFileName);
        }
        else if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.DOWNLOAD")) {
            String audioFile = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
            // The OVERWRITE extra of the request becomes forceStart, which skips the
            // already-cached check.
            boolean forceStart = intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.OVERWRITE", false);
            boolean playWhenComplete = intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", false);
            download(audioFile, forceStart, playWhenComplete);
        }
        else if (action.equals("com.mivorio.dev675887.app760143.AudioCache.action.DELETE")) {
            String audioFile = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
            deleteItem(audioFile);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, so results arriving later are not handled. Clearing
     * pendingSaveName first means the final saveCache is not dropped as a duplicate of a save
     * already in flight. saveCache runs while cache is still set, because it reads the map; only
     * after that is the listener detached and the map released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        saveCache(cacheFileName);
        if (cache!=null)
            cache.setListener(null);
        cache = null;
    }
}
