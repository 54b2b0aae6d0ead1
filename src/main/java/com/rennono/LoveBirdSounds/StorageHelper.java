package com.rennono.LoveBirdSounds;

import android.os.Environment;

final class StorageHelper {
    private StorageHelper() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
