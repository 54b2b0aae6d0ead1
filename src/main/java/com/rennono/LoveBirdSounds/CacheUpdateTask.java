package com.rennono.LoveBirdSounds;

import android.os.AsyncTask;

/**
 * A cache task that works on a path off the main thread and reports whether it succeeded on the
 * main thread.
 */
public abstract class CacheUpdateTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    CacheUpdateTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
