package com.rennono.LoveBirdSounds;

/**
 * The audio cache, as seen by those who follow its items.
 */
public interface AudioCache {
    /**
     * Told each time an item's state is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
