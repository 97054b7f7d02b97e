package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An audio screen's list of tracks with its current track and its shuffle and repeat modes.
 * Tracks keep their places (list row = index); shuffling changes only the order in which
 * moveNext and movePrevious visit them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum Trigger { MANUAL, TRACK_END }

    /** How the list is made: AUTOMATIC lists are built or expanded from the resource arrays. */
    public enum Expansion { AUTOMATIC }

    private static Random random = new Random();

    /** The screen that owns the list (its class name). */
    public final String id;
    /** The list's key; also the asset folder of its tracks unless folder says otherwise. */
    public final String name;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state for this list, as the rows show it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The visiting order while shuffled: order[n] is the index visited n-th. */
    private final int[] order;
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.key;
        folder = builder.key;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        shuffleMode = builder.shuffle;
        repeatMode = builder.repeat;
        items = new ArrayList<>(builder.items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Starts a fresh random sequence for the shuffles that follow. */
    public static void prepare() {
        random = new Random();
    }

    /** Whether the types array holds an "m3u" entry with a file, so the list must be expanded. */
    public static boolean existsInResources(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if ((AudioItem.Type.parse(types[i]) == AudioItem.Type.M3U) && (i < files.length)
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track to play next and tells whether there is one. At the end of a track,
     * ONE_TRACK stays on it and OFF ends after the last one; otherwise the list wraps.
     */
    public boolean moveNext(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        if ((trigger == Trigger.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if ((trigger == Trigger.TRACK_END) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one, wrapping from the first to the last. */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt((position < 0) ? items.size() - 1 : position);
        return true;
    }

    /** A new random visiting order that starts at the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int n = 0; n < order.length; n++) {
                if (order[n] == index) {
                    return n;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** Same list: the same id and the same tracks, whatever their order. */
    public boolean sameAs(Playlist other) {
        if ((other == null) || !TextUtils.equals(id, other.id) || (other.size() != size())) {
            return false;
        }
        for (AudioItem item : other.items) {
            if (indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** The same list, visited in the same order. */
    public boolean isSameOrder(Playlist other) {
        if (!sameAs(other)) {
            return false;
        }
        for (int n = 0; n < items.size(); n++) {
            if (!getItem(indexAt(n)).isSameTrack(other.getItem(other.indexAt(n)))) {
                return false;
            }
        }
        return true;
    }

    /** The same list in the same order and on the same current track. */
    public boolean matches(Object other) {
        return (other instanceof Playlist) && isSameOrder((Playlist) other)
                && AudioItem.areSameTrack(getCurrentItem(), ((Playlist) other).getCurrentItem());
    }

    /** Makes a Playlist; key, id and the modes are set by the caller. */
    public static class Builder {
        public String id;
        public String key;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public Expansion expansion;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        /** Reads the M3U entries an expansion finds in the assets. */
        final Context context;
        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds one track per entry of the four aligned arrays (files, titles, descriptions, types). */
        public Builder withResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.parse(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    private static String entry(String[] array, int i) {
        return (i < array.length) ? array[i] : "";
    }

    /**
     * Builds a playlist from the resource arrays, replacing each "m3u" entry by the tracks its
     * M3U file lists (an asset in the playlist folder or a URL). Each M3U line is a track: an
     * http(s) URL or an asset name in the same folder; an "#EXTINF:seconds,Title" line titles it.
     */
    public static class Expander {
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private volatile Storage.State state = Storage.State.PENDING;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = Storage.State.RUNNING;
            Builder builder = new Builder(AndromoApplication.getInstance());
            builder.id = id;
            builder.key = name;
            builder.title = title;
            builder.author = author;
            builder.description = description;
            builder.artwork = artwork;
            for (int i = 0; (i < files.length) && (state != Storage.State.CANCELLED); i++) {
                AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                if (type != AudioItem.Type.M3U) {
                    builder.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                } else {
                    try {
                        addM3u(builder, files[i], entry(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = Storage.State.FAILED;
                    }
                }
            }
            if (state == Storage.State.RUNNING) {
                state = Storage.State.DONE;
            }
            return builder;
        }

        private void addM3u(Builder builder, String file, String entryDescription) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in = remote ? new URL(file).openStream()
                    : builder.context.getAssets().open(name + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String trackTitle = null;
                while (((line = reader.readLine()) != null) && (state != Storage.State.CANCELLED)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        boolean url = line.startsWith("http://") || line.startsWith("https://");
                        builder.items.add(new AudioItem(line, (trackTitle != null) ? trackTitle : line,
                                entryDescription, url ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public boolean isPending() {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }

        public void cancel() {
            state = Storage.State.CANCELLED;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's private files and reads it back. A file
     * that does not parse leaves the storage FAILED.
     */
    public static class Storage {
        /** Run states of a Storage or an Expander; CANCELLED, set from another thread, stops it. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the playlist read was saved, in System.currentTimeMillis() time. */
        public long savedTime;
        private final Playlist playlist;
        private JSONObject json;

        /** A storage to read a playlist with. */
        public Storage() {
            this(null);
        }

        /** A storage to write the playlist with. */
        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void read(Context context, String file) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (((n = in.read(buffer)) > 0) && (state != State.CANCELLED)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedTime = json.getLong("savedTime");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** The playlist read, or null when none was. */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Builder builder = new Builder(context);
            builder.id = json.optString("id", null);
            builder.key = json.optString("name", null);
            builder.title = json.optString("title", null);
            builder.author = json.optString("author", null);
            builder.description = json.optString("description", null);
            builder.artwork = json.optString("artwork", null);
            builder.shuffle = ShuffleMode.valueOf(json.optString("shuffle", ShuffleMode.SEQUENTIAL.name()));
            builder.repeat = RepeatMode.valueOf(json.optString("repeat", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                builder.items.add(item);
            }
            Playlist loaded = builder.build();
            loaded.folder = json.optString("folder", loaded.folder);
            return loaded;
        }

        /** Writes the playlist with the current time as its saved time. */
        public void write(Context context, String file) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("folder", playlist.folder);
                out.put("shuffle", playlist.shuffleMode.name());
                out.put("repeat", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                savedTime = System.currentTimeMillis();
                out.put("savedTime", savedTime);
                OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
