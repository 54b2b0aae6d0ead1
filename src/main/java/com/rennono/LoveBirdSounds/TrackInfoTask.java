package com.rennono.LoveBirdSounds;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The activity keeps the running one
 * in a single field and stops it with cancel(true).
 *
 * @param <P> what the lookup is given
 * @param <R> what it delivers
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the result of a live stream lookup.
     */
    public interface Listener {
        /**
         * The stream's status, or ShoutcastMetadata.empty() when none could be read.
         */
        void onTrackInfo(ShoutcastMetadata info);

        /**
         * The server at url gave no usable status; error tells why (-1: no status page,
         * -3: not reachable).
         */
        void onError(String url, int error);
    }
}
