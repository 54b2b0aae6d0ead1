package com.rennono.LoveBirdSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled clip's tags (artist, album, year) from its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AssetInfoTask.Tags> {

    /**
     * A file's tags; each is "" when the file lacks it.
     */
    public static class Tags {
        public String artist;
        public String album;
        public String year;
    }

    /**
     * Receives a file's tags, or null when none could be read.
     */
    public interface TagsListener {
        void onMetadata(Tags tags);
    }

    private final TagsListener listener;

    public AssetInfoTask(TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Tags doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(Tags tags) {
        listener.onMetadata(tags);
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static Tags readTags(MediaMetadataRetriever retriever) {
        Tags tags = new Tags();
        tags.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        tags.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        tags.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return tags;
    }

    /**
     * Releases a retriever; release() declares IOException from API 29 on.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to do with it.
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
