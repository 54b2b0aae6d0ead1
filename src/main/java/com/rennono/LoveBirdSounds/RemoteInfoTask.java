/*
 * Fetches tags for a track given by URL: doInBackground opens only the first parameter with
 * MediaMetadataRetriever and reads the tags through AssetInfoTask's helpers, and onPostExecute
 * passes whatever it gets to the listener.
 */
package com.rennono.LoveBirdSounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a URL track's tags (artist, album, year) over the network.
 */
public class RemoteInfoTask extends TrackInfoTask<String, AssetInfoTask.Tags> {
    private final AssetInfoTask.TagsListener listener;

    public RemoteInfoTask(AssetInfoTask.TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected AssetInfoTask.Tags doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened or read yields null instead of a thrown exception, so
            // the listener can be handed null; the retriever is released either way.
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AssetInfoTask.Tags tags) {
        listener.onMetadata(tags);
    }
}
