package com.rennono.LoveBirdSounds;

/**
 * One entry of the audio cache: the state of a URL's item, whether its file is downloaded, the
 * file's name in the cache folder, its size and the last play position.
 */
public class CacheItem {
    /**
     * The item's state. The cache service sets the download states and the screen sets the
     * playback states.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public State state = State.NONE;
    public boolean downloaded;
    public String fileName = "";
    public long size;
    public int playPosition;

    /**
     * One shared item returned for URLs that have no entry. It is only to be read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
