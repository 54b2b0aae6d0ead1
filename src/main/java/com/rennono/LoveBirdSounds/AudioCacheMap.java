package com.rennono.LoveBirdSounds;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries: URL key to CacheItem, oldest first. Past its capacity the oldest entries are
 * dropped and their downloaded files deleted. The methods are synchronized because the saver and
 * the screen's sync task use the map off the main thread.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of deleting the file of a dropped entry. The first argument is the
     * entry's key (its URL), which the service broadcasts as FROM_URI.
     */
    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "/Android/data/com.rennono.LoveBirdSounds/cache/audio";

    DeleteListener deleteListener;
    AudioCache.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the entry itself, or the shared empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public void set(String key, long size, CacheItem.State state) {
        synchronized (this) {
            obtain(key).size = size;
        }
        setStatus(key, state);
    }

    public synchronized void setSize(String key, long size) {
        obtain(key).size = size;
    }

    /**
     * Creates the entry when missing. The status listener is told outside the lock.
     */
    public void setStatus(String key, CacheItem.State state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A file name of the URL's own: the hex of its name-based (MD5) UUID, plus the extension of
     * the URL's last path segment. For example "http://host/a/song.mp3?x=1" gives 32 hex digits
     * followed by ".mp3".
     */
    public String makeFileName(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                name += segment.substring(dot);
            }
        }
        return name;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY;
    }

    /**
     * The folder plus the entry's file name, or "" when the entry has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Takes copies of the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's lock is let go before this one's is taken.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = new CacheItem();
                    item.state = from.state;
                    item.downloaded = from.downloaded;
                    item.fileName = from.fileName;
                    item.size = from.size;
                    item.playPosition = from.playPosition;
                    items.put(entry.getKey(), item);
                }
            }
            trim();
        }
    }

    /**
     * Writes the entry count, then each entry's key, state name, downloaded flag, file name, size
     * and play position.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeLong(item.size);
            out.writeInt(item.playPosition);
        }
        out.flush();
    }

    /**
     * Reads entries in the form writeTo writes them.
     */
    public synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.size = in.readLong();
            item.playPosition = in.readInt();
            items.put(key, item);
        }
        trim();
    }

    /**
     * The entry for the key, made and added when missing. Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past the capacity. Called with the lock held.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            deleteFile(eldest.getKey(), eldest.getValue());
        }
    }

    /**
     * Deletes a dropped entry's downloaded file and tells the delete listener the outcome.
     */
    private void deleteFile(final String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = getDirectory() + "/" + item.fileName;
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
