/*
 * Turns each queued download intent into one outcome broadcast. onHandleIntent checks the extras
 * and answers DOWNLOADED at once when the target exists and OVERWRITE is false. Otherwise it marks
 * the uri as current under the lock and calls transfer, which fills the .part file. Afterwards it
 * clears currentUri and reads the cancel flag in one locked step, and that flag decides the
 * broadcast before any error or rename is looked at. onStartCommand touches only these two fields,
 * so they must be set before transfer and cleared after it.
 */
package com.mivorio.dev675887.app760143;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An IntentService that downloads FROM_URI (http or https) to TO_PATH and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The file is written as TO_PATH + ".part" and renamed when
 * complete, so a cancelled or failed download leaves no partial file. onHandleIntent runs on one
 * worker thread, one intent at a time, while onStartCommand runs on the main thread; so CANCEL is
 * handled in onStartCommand, where it flags the running download through the volatile cancelled
 * field, and the copy loop checks the flag between buffers.
 */
public class FileDownloader extends IntentService {

    // The uri being downloaded (null when idle) and its cancel flag, both set under the lock on
    // this; the copy loop reads cancelled without it.
    private String currentUri;
    /**
     * Volatile so that the worker's copy loop sees a cancel set by the main thread without taking
     * the lock.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL matches only the uri being downloaded right now. A CANCEL for a uri still
        // waiting in the queue, or for another uri, sets nothing.
        if (intent != null && "com.mivorio.dev675887.app760143.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
            synchronized (this) {
                // Checked under the lock so it cannot set the flag after onHandleIntent has
                // cleared currentUri and read its outcome.
                if (uri != null && uri.equals(currentUri))
                    cancelled = true;
            }
        }
        // CANCEL is still queued, so the service stops once the worker is idle; onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.dev675887.app760143.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", false);
        if (fromUri == null || toPath == null || toPath.length() == 0
                || !(fromUri.regionMatches(true, 0, "http://", 0, 7) || fromUri.regionMatches(true, 0, "https://", 0, 8))) {
            broadcastError(fromUri, getString(R.string.file_downloader_not_http, fromUri));
            return;
        }
        File target = new File(toPath);
        // An existing file counts as a finished download unless OVERWRITE is true, so no request
        // is made and the broadcast carries the caller's AUTOPLAY value.
        if (target.exists() && !intent.getBooleanExtra("com.mivorio.dev675887.app760143.extra.OVERWRITE", false)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        File part = new File(toPath + ".part");
        // Resets the flag for each download, so a cancel aimed at an earlier download cannot stop
        // this one.
        synchronized (this) {
            cancelled = false;
            currentUri = fromUri;
        }
        String error;
        try {
            error = transfer(fromUri, toPath, part, intent.getStringExtra("com.mivorio.dev675887.app760143.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.mivorio.dev675887.app760143.extra.UNACCEPTABLE_MIME_TYPES"));
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's toString() goes into the
            // error text instead.
            error = getString(R.string.file_downloader_failed, fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // From here on a CANCEL no longer matches, so the outcome below is the one reported.
        boolean wasCancelled;
        synchronized (this) {
            currentUri = null;
            wasCancelled = cancelled;
        }
        // Cancellation wins over everything else: even a copy that failed or finished is reported
        // as CANCELLED, and its part file is deleted.
        if (wasCancelled) {
            part.delete();
            sendBroadcast(newBroadcast("com.mivorio.dev675887.app760143.FileDownloader.broadcast.CANCELLED", fromUri));
        } else if (error == null && part.renameTo(target)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
        } else {
            part.delete();
            broadcastError(fromUri, error != null ? error : getString(R.string.file_downloader_failed, fromUri, "cannot rename " + part));
        }
    }

    /**
     * Copies the reply for fromUri into part, stopping early when cancelled. Returns null when the
     * copy ran (or was cancelled), or the error message for a refused reply.
     */
    private String transfer(String fromUri, String toPath, File part, String acceptHeader, ArrayList<String> unacceptableTypes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // A server that does not connect within 15 s, or stalls for 30 s between reads, throws
            // an IOException, which becomes an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 refuses the reply before a file is opened. For example,
            // 404 returns the http-error message and leaves no part file.
            if (code < 200 || code >= 300)
                return getString(R.string.file_downloader_http_error, fromUri, code);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                // Only the media type is compared, without case. For example, "Audio/MPEG;
                // charset=x" becomes "Audio/MPEG" and matches an entry "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        return getString(R.string.file_downloader_refused_type, fromUri, mimeType);
                }
            }
            File folder = part.getParentFile();
            // Creates any missing folders in the path. A failure is not checked here; opening the
            // FileOutputStream then throws an IOException.
            if (folder != null)
                folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // DOWNLOADING goes out only after the reply is accepted and the part file is open,
                // so listeners never see it for a refused reply.
                Intent downloading = newBroadcast("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADING", fromUri);
                downloading.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toPath);
                sendBroadcast(downloading);
                byte[] buffer = new byte[16384];
                int count;
                // The flag is read before each read call, so after a cancel at most the 16 KiB
                // buffer already in hand is written.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // Null also comes back after a cancelled copy; the caller tells the two apart by the
            // cancelled flag, not by this value.
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent broadcast = new Intent(action);
        // Every outcome broadcast carries FROM_URI, which receivers use to match it to their
        // download.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev675887.app760143.extra.FROM_URI", fromUri);
        return broadcast;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent downloaded = newBroadcast("com.mivorio.dev675887.app760143.FileDownloader.broadcast.DOWNLOADED", fromUri);
        downloaded.putExtra("com.mivorio.dev675887.app760143.extra.TO_PATH", toPath);
        downloaded.putExtra("com.mivorio.dev675887.app760143.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private void broadcastError(String fromUri, String message) {
        Intent error = newBroadcast("com.mivorio.dev675887.app760143.FileDownloader.broadcast.ERROR", fromUri);
        error.putExtra("com.mivorio.dev675887.app760143.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
