package com.rennono.LoveBirdSounds;

/**
 * How the player gets a track. STREAM plays it from its source (the assets or a URL).
 */
public enum PlayerType {
    STREAM
}
