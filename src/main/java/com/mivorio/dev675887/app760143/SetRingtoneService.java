/*
 * onHandleIntent unpacks the track, its playlist folder and the RingtoneManager type from extras,
 * runs setRingtone on the IntentService worker thread, and answers with a single broadcast.
 * setRingtone checks the type and track first, then gets the bytes from openTrack and writes them
 * with copy. From Android 10 (Q) on it uses MediaStore-managed output, and before that it writes a
 * plain file and sets the DATA column. Every failure is logged and turned into false rather than
 * thrown, so the sender learns the outcome only from the broadcast action.
 */
package com.mivorio.dev675887.app760143;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the device's default ringtone, notification sound or alarm sound (started by
 * Audio276029.setRingtone): copies the track (an asset of the playlist's folder, a local file or a
 * downloaded remote file) into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore's audio table flagged for that use, makes it the default with RingtoneManager, and
 * broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Used for both connecting and reading a remote download, so a server that stalls for 15
     * seconds fails the job instead of blocking the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips setRingtone and reports ERROR. A missing type extra defaults to 0,
        // which matches none of the three RingtoneManager types and also fails.
        boolean set = intent != null && this.setRingtone(
                intent.<AudioItem>getParcelableExtra("com.mivorio.dev675887.app760143.SetRingtoneService.AUDIO_ITEM"),
                intent.getStringExtra("com.mivorio.dev675887.app760143.SetRingtoneService.AUDIO_FOLDER"),
                intent.getIntExtra("com.mivorio.dev675887.app760143.SetRingtoneService.RINGTONE_TYPE", 0));
        Intent result = new Intent(set
                ? "com.mivorio.dev675887.app760143.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev675887.app760143.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the result broadcast to receivers in this app's own package.
        result.setPackage(this.getPackageName());
        this.sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) {
        String directory;
        // Only the three single RingtoneManager types have a public folder. Any other value,
        // including a combined mask such as TYPE_ALL, is rejected before anything is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                Log.w(TAG, "Invalid ringtone type " + type);
                return false;
        }
        if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()) {
            Log.w(TAG, "No track that can be copied");
            return false;
        }
        // The last path segment becomes the file name: a URI ending /shows/tone.mp3 gives
        // tone.mp3. A URI with no path gives null and is refused.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            Log.w(TAG, "No file name in " + item.uri);
            return false;
        }

        ContentValues values = new ContentValues();
        // Falls back to the file name when the item's title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three IS_ flags is true, matching type, and IS_MUSIC is false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        try {
            Uri uri;
            // Opened before either branch, so a missing asset, a missing file or a failed download
            // fails before any MediaStore row or file exists. The finally below closes the stream
            // on every later path.
            InputStream in = this.openTrack(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore creates the file in the public folder named by
                    // RELATIVE_PATH and hands it out for writing; apps may not set DATA.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        Log.w(TAG, "MediaStore refused " + name);
                        return false;
                    }
                    try {
                        OutputStream out = resolver.openOutputStream(uri);
                        if (out == null) {
                            throw new IOException("No output stream for " + uri);
                        }
                        copy(in, out);
                    } catch (IOException e) {
                        // Deleting the row when the copy fails keeps a partly written ringtone out
                        // of MediaStore. The error is then rethrown to the outer catch.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored. If the folder still does not exist, the
                    // FileOutputStream throws and the job ends as a copy error.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // copy closes the output stream itself, so the file is complete before its row
                    // is inserted.
                    copy(in, new FileOutputStream(file));
                    // A row left by an earlier copy to the same path is replaced.
                    String path = file.getAbsolutePath();
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        Log.w(TAG, "MediaStore refused " + path);
                        return false;
                    }
                }
            } finally {
                in.close();
            }
            // Reached only with a non-null uri from either branch. Returning true is what makes
            // the broadcast RINGTONE_SET.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + item.uri, e);
        } catch (SecurityException | IllegalArgumentException e) {
            // No write-settings or storage grant, or MediaStore rejected the values.
            Log.w(TAG, "Could not set " + item.uri, e);
        }
        // Every caught failure ends here, so onHandleIntent broadcasts ERROR.
        return false;
    }

    /** The track's bytes: an asset of the playlist folder, a downloaded URL or a local file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset URIs are relative to the playlist folder: folder shows and uri tone.mp3 open
            // shows/tone.mp3. A null or empty folder opens the uri from the asset root.
            return this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (!item.isRemote()) {
            // A URI that is neither asset nor remote is passed to FileInputStream as a path name.
            return new FileInputStream(item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request. Any status other than 200 is treated as a failed
        // copy.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released here because the caller never receives a stream to close.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // On success, closing this stream in setRingtone's finally is what releases the
        // connection.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, so a short or zero count just writes that
            // many bytes and loops.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even when a read or write fails, but in is left for the caller to
            // close.
            out.close();
        }
    }

    /** The audio MIME type of the file name's extension, audio/mpeg when it has none. */
    private static String mimeType(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is looked up as the extension. For
        // Tone.OGG, the lookup uses ogg.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A known type that is not audio also becomes audio/mpeg, since the row goes into
        // MediaStore's audio table.
        return mime != null && mime.startsWith("audio/") ? mime : "audio/mpeg";
    }
}
