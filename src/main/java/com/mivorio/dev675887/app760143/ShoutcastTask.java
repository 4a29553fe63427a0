/*
 * Points the tag-reading task it extends at one asset: the retriever reads only the byte range the
 * descriptor covers, and each descriptor passed in is closed once it has been handed over.
 */
package com.mivorio.dev675887.app760143;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info for an asset track: reads the tags of the AssetFileDescriptor it is executed with
 * (the asset's slice of the APK) and closes the descriptor afterwards.
 */
public class ShoutcastTask extends InfoTask.TagTask<AssetFileDescriptor> {

    public ShoutcastTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The start offset and length are passed because the descriptor's file holds more than
            // this asset; without them the retriever would read the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closing in finally releases the descriptor even when setDataSource throws, so a
            // descriptor cannot be used again after the task has run.
            afd.close();
        }
    }
}
