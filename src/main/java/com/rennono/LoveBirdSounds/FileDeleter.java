package com.rennono.LoveBirdSounds;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread. The callback hears true when the file is
 * gone afterwards.
 */
public class FileDeleter extends CacheUpdateTask {
    public FileDeleter(Callback callback) {
        super(callback);
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted.
        return file.delete() || !file.exists();
    }
}
