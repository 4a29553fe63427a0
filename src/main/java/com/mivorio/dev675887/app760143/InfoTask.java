/*
 * Runs the track-info lookups as AsyncTasks. The caller executes a task with one source,
 * doInBackground reads it on a worker thread, and onPostExecute hands the result to the listener
 * on the main thread. TagTask fixes the result as a four-slot array (title, artist, album, year)
 * and leaves only setDataSource to its subclasses, which the caller must implement so that it
 * throws or fails on a source it cannot open.
 */
package com.mivorio.dev675887.app760143;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the Track info lookups that Audio276029 holds as infoTask and cancels with
 * cancel(true): an AsyncTask taking P and producing R in the background. TagTask is the shared
 * tag reading of ShoutcastTask and LocalInfoTask, which differ only in how they give
 * MediaMetadataRetriever its data source; MetadataTask reads a live stream's status page instead.
 * A cancelled task never calls its listener (AsyncTask skips onPostExecute).
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a track's tags on the main thread; each is null when missing or unreadable. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /** Reads the title, artist, album and year tags of the source it is executed with. */
    public abstract static class TagTask<P> extends InfoTask<P, String[]> {

        private final Listener listener;

        protected TagTask(Listener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the source; may throw when the source cannot be opened. */
        protected abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... sources) {
            // The slots stay null until filled, so a failure part way through leaves the later
            // slots null and keeps the ones already read.
            String[] tags = new String[4];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first execute argument is read; any further sources are ignored.
                this.setDataSource(retriever, sources[0]);
                tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (IOException | RuntimeException e) {
                // An unreadable source (setDataSource throws IllegalArgumentException or
                // RuntimeException on a device) leaves the remaining tags null.
            } finally {
                try {
                    // Released in finally so the native retriever is freed on both success and
                    // failure, while the tags already read are kept.
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // Nothing more to free.
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Called even when every tag is null, so the listener always gets an answer unless the
            // task was cancelled.
            this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
