/*
 * Reads the cache file on IntentService's worker thread, so the read never blocks the main thread.
 * Each non-null intent gets exactly one broadcast in reply, and that broadcast names the file
 * asked for.
 */
package com.mivorio.dev675887.app760143;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An IntentService that reads the file FILENAME in the app's files folder (AudioCacheMap.readFrom
 * format) and broadcasts LOADED with the map in AUDIO_CACHE, or ERROR when the file cannot be read.
 * A missing file loads as an empty map, since the first run has none.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
        // The reply starts as LOADED and only its action changes on failure, so both outcomes
        // carry the same FILENAME extra for receivers to match against the request.
        Intent result = new Intent("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.LOADED");
        try {
            if (fileName == null || fileName.length() == 0)
                throw new IOException("No file name");
            AudioCacheMap map;
            // Checked before opening, because openFileInput on a missing file throws, and that
            // would be reported as ERROR instead of as an empty first-run cache.
            if (!getFileStreamPath(fileName).exists()) {
                map = new AudioCacheMap();
            } else {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            result.putExtra("com.mivorio.dev675887.app760143.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            result.setAction("com.mivorio.dev675887.app760143.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Put even on error and even when null, so a receiver can tell which request failed.
        result.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
