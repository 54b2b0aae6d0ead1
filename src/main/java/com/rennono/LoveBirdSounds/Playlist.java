package com.rennono.LoveBirdSounds;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with its play order, shuffle and repeat modes and its current track.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** A list built automatically from the shipped track data. */
    public enum Type { AUTOMATIC }

    /** Why the list moves on: the user asked, or the current track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Written once a list is fully built, often on the playlist manager's worker thread, and read
     * by beginCompare. The volatile write and read make all fields of such a list visible to the
     * thread that then compares them.
     */
    private static volatile int builtLists;

    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order (indices into items) used while shuffling. */
    public ArrayList<Integer> trackOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String id;
    public String title;
    /** The asset folder the bundled files lie in, "" at the assets' root. */
    public String folder = "";
    public String basePath;
    public String category;
    public String author;
    public String coverImage;
    /** The class name of the component the list belongs to. */
    public String ownerClass;
    public Type type;
    public Builder.Source source;
    private int currentIndex;

    private Playlist() {
    }

    /**
     * Makes the list that the persister has loaded, with its modes, order and current index.
     */
    public Playlist(Persister persister, Context context) {
        Playlist loaded = persister.playlist;
        items = loaded.items;
        trackOrder = loaded.trackOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        id = loaded.id;
        title = loaded.title;
        folder = loaded.folder;
        basePath = loaded.basePath;
        category = loaded.category;
        author = loaded.author;
        coverImage = loaded.coverImage;
        ownerClass = loaded.ownerClass;
        type = loaded.type;
        source = loaded.source;
        currentIndex = loaded.currentIndex;
        builtLists++;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * @return the item at i, or null when i is out of range.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    /**
     * @return the current track's index, -1 for an empty list.
     */
    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    /**
     * An index outside the list leaves the current track as it is.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isCurrent(int i) {
        return i != -1 && i == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track: ALL_TRACKS wraps round, OFF stops at the last track, ONE_TRACK
     * stays on a track that finished and moves like ALL_TRACKS on a manual request.
     *
     * @return false when the list stays put at its end (or is empty), true otherwise.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }
        int position = getPosition() + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track: OFF stops at the first track, the other modes wrap round.
     *
     * @return false when the list stays put at its start (or is empty), true otherwise.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = getPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * The current track's place in the play order: trackOrder while shuffling, the list's own
     * order otherwise (the mode can be set back to SEQUENTIAL without a new order).
     */
    private int getPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? trackOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? trackOrder.get(position) : position;
    }

    /**
     * Gives trackOrder a new random order.
     */
    public void shuffle() {
        trackOrder = inOrder(items.size());
        Collections.shuffle(trackOrder);
    }

    private static ArrayList<Integer> inOrder(int count) {
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * @return true when other is the same list (same id and owner), whatever its items' state.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualsUtils.equal(id, other.id)
                && EqualsUtils.equal(ownerClass, other.ownerClass);
    }

    /**
     * Call before comparing the fields of two lists: it makes the fields of every list built so
     * far, on whatever thread, visible to the calling thread.
     */
    public static void beginCompare() {
        int unused = builtLists;
    }

    /**
     * @return true when a shipped track is not a bundled file (a URL or a live stream): such a
     * list can change, so it goes through the playlist manager, which keeps it saved.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.Audio114977_track_files);
        String[] types = resources.getStringArray(R.array.Audio114977_track_types);
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], null, null, AudioItem.Type.fromString(types[i]));
            if (!item.isAsset() || item.type.isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects a list's fields and tracks, then builds it.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id;
        public String title;
        public String basePath;
        public String category;
        public String author;
        public String coverImage;
        public String ownerClass;
        public Type type;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private ArrayList<AudioItem> items = new ArrayList<>();
        private String folder = "";

        /**
         * @param context the component building the list, its owner until ownerClass is set.
         */
        public Builder(Context context) {
            ownerClass = context.getClass().getName();
        }

        /** For the Expander, which has no context. */
        private Builder() {
        }

        /**
         * Makes one item per entry of the four parallel arrays. When all bundled files lie in
         * one asset folder, that folder becomes the list's folder and their urls are relative to
         * it; otherwise the folder is "" and the urls stay as given.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>(files.length);
            String sharedFolder = null;
            boolean shared = true;
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromString(types[i]));
                items.add(item);
                if (item.isAsset()) {
                    int slash = item.url.lastIndexOf('/');
                    String dir = slash < 0 ? "" : item.url.substring(0, slash);
                    if (sharedFolder == null) {
                        sharedFolder = dir;
                    } else if (!sharedFolder.equals(dir)) {
                        shared = false;
                    }
                }
            }
            folder = (shared && sharedFolder != null) ? sharedFolder : "";
            if (folder.length() > 0) {
                for (AudioItem item : items) {
                    if (item.isAsset()) {
                        item.url = item.url.substring(folder.length() + 1);
                    }
                }
            }
            return this;
        }

        /**
         * @return the list, in order or shuffled as shuffleMode says, its first track current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.basePath = basePath;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.ownerClass = ownerClass;
            playlist.type = type;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.items = new ArrayList<>(items);
            playlist.trackOrder = inOrder(items.size());
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.currentIndex = 0;
            builtLists++;
            return playlist;
        }
    }

    /**
     * Saves a list as JSON to a private file of the app, or loads one back.
     */
    public static class Persister {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the saved or loaded list was saved. */
        public long savedAtMillis;
        /** The list to save, or the one loaded. */
        private Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the list and the time of saving to the private file filename.
         *
         * @throws InterruptedIOException when cancelled before the file is written.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " cancelled");
            }
            state = State.RUNNING;
            try {
                long now = System.currentTimeMillis();
                String text = toJson(playlist, now).toString();
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " cancelled");
                }
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                savedAtMillis = now;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /**
         * Reads the list saved in the private file filename and sets savedAtMillis. When
         * cancelled it stops and leaves state CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read or holds no saved list.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                String text = readAll(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                savedAtMillis = json.getLong("savedAtMillis");
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unable to read " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, n);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        /**
         * The player state is not saved: a list read back is not being played.
         */
        private static JSONObject toJson(Playlist p, long savedAtMillis) throws JSONException {
            JSONObject json = new JSONObject();
            // A null value leaves its key out.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("basePath", p.basePath);
            json.put("category", p.category);
            json.put("author", p.author);
            json.put("coverImage", p.coverImage);
            json.put("ownerClass", p.ownerClass);
            json.put("type", p.type == null ? null : p.type.name());
            json.put("source", p.source == null ? null : p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (Integer index : p.trackOrder) {
                order.put(index.intValue());
            }
            json.put("trackOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            json.put("savedAtMillis", savedAtMillis);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = getString(json, "id");
            p.title = getString(json, "title");
            p.folder = json.optString("folder");
            p.basePath = getString(json, "basePath");
            p.category = getString(json, "category");
            p.author = getString(json, "author");
            p.coverImage = getString(json, "coverImage");
            p.ownerClass = getString(json, "ownerClass");
            p.type = json.isNull("type") ? null : Type.valueOf(json.getString("type"));
            p.source = json.isNull("source") ? null : Builder.Source.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("trackOrder");
            for (int i = 0; i < order.length(); i++) {
                p.trackOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(getString(o, "url"), getString(o, "title"),
                        getString(o, "description"), AudioItem.Type.fromString(o.getString("type")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                p.items.add(item);
            }
            return p;
        }

        /** @return the string under key, null when there is none. */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the list again from track data, carrying the fields of the list it replaces.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String basePath;
        public String category;
        public String author;
        public String coverImage;
        public volatile State state = State.PENDING;
        private final String id;
        private final String title;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes the items from the four parallel arrays as Builder.setTracks does.
         *
         * @return the builder of the expanded list; without tracks when cancelled first.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.basePath = basePath;
            builder.category = category;
            builder.author = author;
            builder.coverImage = coverImage;
            builder.type = Type.AUTOMATIC;
            if (isCancelled()) {
                return builder;
            }
            state = State.RUNNING;
            builder.setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
