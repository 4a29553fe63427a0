/*
 * Picks a MediaMetadataRetriever data source for a string path, and leaves all tag reading to
 * TagTask.
 */
package com.mivorio.dev675887.app760143;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Track info for a local file or a remote file: reads the tags of the path or http(s) URL it is
 * executed with.
 */
public class LocalInfoTask extends InfoTask.TagTask<String> {

    public LocalInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String source) {
        String lower = source.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            retriever.setDataSource(source, new HashMap<String, String>());
        } else {
            retriever.setDataSource(source);
        }
    }
}
