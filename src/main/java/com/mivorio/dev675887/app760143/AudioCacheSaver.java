/*
 * Saves on the IntentService worker thread, so saves run one at a time in the order they arrive.
 * Each non-null intent gets one broadcast in reply, carrying FILENAME so the sender can match the
 * result to its request.
 */
package com.mivorio.dev675887.app760143;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * An IntentService that writes the AudioCacheMap in the AUDIO_CACHE extra to the file FILENAME in
 * the app's files folder (AudioCacheMap.writeTo format) and broadcasts SAVED, or ERROR when it
 * cannot. It writes a temporary file first and renames it, so a failed save keeps the old file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev675887.app760143.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.SAVED";
        try {
            if (fileName == null || fileName.length() == 0 || map == null)
                throw new IOException("Nothing to save");
            // Example: saving "cache.dat" writes "cache.dat.tmp" first. The try block closes the
            // stream before the rename, so the rename only ever moves a fully written file.
            String tempName = fileName + ".tmp";
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)))) {
                map.writeTo(out);
            }
            File temp = getFileStreamPath(tempName);
            // On success the new file takes the final name. On failure the temporary file is
            // deleted and the existing file keeps its old contents.
            if (!temp.renameTo(getFileStreamPath(fileName))) {
                temp.delete();
                throw new IOException("Cannot rename " + temp);
            }
        } catch (IOException e) {
            // Any failure becomes an ERROR broadcast: a missing extra, a write error or a failed
            // rename.
            action = "com.mivorio.dev675887.app760143.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev675887.app760143.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
