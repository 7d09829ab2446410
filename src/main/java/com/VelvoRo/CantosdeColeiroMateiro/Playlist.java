/*
 * Holds a fixed list of AudioItems, an optional current index and, for shuffle, a permutation of
 * that list. next and previous both go through step, which maps the current index to a play
 * position with positionOf, moves it, and maps back with indexAt, so one code path serves
 * sequential and shuffled play. PlaylistExpander fills a new list from resource string arrays, and
 * PlaylistLoader writes a playlist to a private JSON file and reads it back. The static
 * isExpandable answers are cached per pair of array ids behind a class-wide lock shared by every
 * caller.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the modes that decide how next and previous
 * move through it. The screens build it from their four track arrays (PlaylistExpander), and their
 * playlist managers expand, save and load it (PlaylistExpander, PlaylistLoader).
 */
public class Playlist {

    /**
     * PlaylistMode and RepeatMode are saved by their names, so renaming a constant makes older
     * saved files fail to load.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Folder under src/main/assets that holds the asset tracks of every playlist. */
    static final String ASSET_FOLDER = "audio";

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** Answers of isExpandable, keyed by the two array ids, until reset() clears them. */
    private static final Map<String, Boolean> expandable = new HashMap<>();

    /**
     * True when the arrays hold at least one asset track (a file that ships with the app), which
     * is what the managers expand.
     */
    public static synchronized boolean isExpandable(Context c, int trackTypesArrayRes, int trackFilesArrayRes) {
        // The colon keeps pairs apart, e.g. ids 5 and 91 give "5:91" while 59 and 1 give "59:1".
        String key = trackTypesArrayRes + ":" + trackFilesArrayRes;
        Boolean answer = expandable.get(key);
        // A false answer is stored too, so arrays without asset tracks are read only once.
        if (answer == null) {
            Resources resources = c.getResources();
            String[] types = resources.getStringArray(trackTypesArrayRes);
            String[] files = resources.getStringArray(trackFilesArrayRes);
            answer = false;
            // Entries past the shorter array are ignored.
            for (int i = 0; i < types.length && i < files.length; i++) {
                // An asset entry with an empty file name does not count.
                if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.ASSET && files[i].length() > 0) {
                    answer = true;
                    break;
                }
            }
            expandable.put(key, answer);
        }
        return answer;
    }

    /**
     * Forgets the remembered isExpandable answers, so the next call reads the arrays again.
     */
    public static synchronized void reset() {
        expandable.clear();
    }

    public String id;
    public String title;
    /**
     * New playlists look in the asset folder; a loaded one takes whatever folder was saved.
     */
    public String folder = ASSET_FOLDER;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String image;
    public String info;
    public String version, category, language, source, album, artist, genre, outputFilename;
    public long lastSaveTimestampMillis;
    public boolean checkNetworkStatus;

    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index; this class never changes items after construction, so a valid
     * index stays valid.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: order[position] is a track index. Null until shuffle(). */
    private int[] order;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null, so getCurrentItem is null with no current
        // track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so a track listed twice always gives its earlier index.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by uri only; the first equal uri wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same id and the same tracks in the same list order.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Sizes are compared first so the loop below cannot run past the other list.
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks in the same play order (the shuffled order while shuffled), whatever the
     * ids, so a list that already plays in this order need not be shuffled again.
     */
    public boolean sharesTracksWith(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            // Both sides map positions through indexAt, e.g. [A,B] shuffled to order [1,0] matches
            // a sequential [B,A].
            if (!items.get(indexAt(position)).isSameTrack(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track comes first, so the others follow it.
     */
    public void shuffle() {
        int count = items.size();
        // Built even outside SHUFFLE mode; indexAt and positionOf use it only while playlistMode
        // is SHUFFLE, and switching back to SHUFFLE reuses it.
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each slot from the end swaps with a random slot at or before it, giving
        // every order the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (currentIndex != -1) {
            // Swaps the current track to the front, e.g. order [2,0,1] with current 0: position 1
            // takes 2, slot 0 takes 0, giving [0,2,1].
            int position = positionOf(currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Steps back in play order. Past the first track: no current track when repeat is OFF,
     * otherwise the last one. With no current track it goes to the last one.
     */
    public void previous() {
        step(-1);
    }

    /**
     * Steps on in play order; a manual skip leaves the track even in ONE_TRACK mode. Past the
     * last track: no current track when repeat is OFF, otherwise the first one. With no current
     * track it goes to the first one.
     */
    public void next(AdvanceReason reason) {
        step(1);
    }

    private void step(int direction) {
        int count = items.size();
        // An empty playlist can have no current track.
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Shuffle mode set without a shuffle gets an order on the first step.
        if (playlistMode == PlaylistMode.SHUFFLE && order == null) {
            shuffle();
        }
        int position;
        if (currentIndex == -1) {
            // From no track, next starts at play position 0 and previous at the last position.
            position = direction > 0 ? 0 : count - 1;
        } else {
            position = positionOf(currentIndex) + direction;
            if (position < 0 || position >= count) {
                // With repeat OFF, running off either end clears the current track instead of
                // wrapping.
                if (repeatMode == RepeatMode.OFF) {
                    currentIndex = -1;
                    return;
                }
                // Wraps around, e.g. with 5 tracks position -1 becomes 4 and position 5 becomes 0.
                position = (position + count) % count;
            }
        }
        currentIndex = indexAt(position);
    }

    private int indexAt(int position) {
        // Play position to list index; the identity unless shuffling with an order.
        return playlistMode == PlaylistMode.SHUFFLE && order != null ? order[position] : position;
    }

    private int positionOf(int index) {
        if (playlistMode == PlaylistMode.SHUFFLE && order != null) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // List index to play position; in sequential mode, or when the index is missing from the
        // order, the index itself.
        return index;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A screen uses it as a builder
     * (withTracks from resource ids), a manager as a worker on its own thread (expand from the
     * arrays, which cancel may stop from the main thread).
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, FAILED }

        public String playlistKey;
        public ExpandMode expandMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String className;
        public String description, author, image, info, version, category, language, source;
        public String album, artist, genre, title, outputFilename;
        public long lastSaveTimestampMillis;
        public boolean checkNetworkStatus;

        /**
         * Grows with each expand call, so expanding twice appends both sets of tracks.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so the state written by expand on a worker thread is seen by other threads.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel from another thread and polled by the expand loop before each track.
         */
        private volatile boolean cancelled;

        /**
         * The context is not used; id, title and modes stay null until set.
         */
        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context c, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources resources = c.getResources();
            // Reads all four arrays and hands them to expand, so a length mismatch here also fails
            // the build.
            return expand(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /**
         * Adds one track per entry. Arrays of different lengths fail the build.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // A mismatch adds no tracks; build then returns null.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = State.FAILED;
                return this;
            }
            // A cancel stops the loop between tracks; state still ends FINISHED, but build returns
            // null because of the flag.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Artist, album and year are empty strings, as the arrays hold none.
                items.add(new AudioItem(files[i], titles[i], "", "", "", descriptions[i],
                        AudioItem.Source.fromType(trackTypes[i])));
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * Null when cancelled or failed.
         */
        public Playlist build() {
            // A builder never expanded is still PENDING and builds an empty playlist.
            if (cancelled || state == State.FAILED) {
                return null;
            }
            // Copies the items, so later expand calls do not change a built playlist.
            Playlist playlist = new Playlist(playlistKey, title, new ArrayList<>(items));
            // Unset modes keep the playlist defaults, SEQUENTIAL and OFF.
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.info = info;
            playlist.version = version;
            playlist.category = category;
            playlist.language = language;
            playlist.source = source;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.outputFilename = outputFilename;
            playlist.lastSaveTimestampMillis = lastSaveTimestampMillis;
            playlist.checkNetworkStatus = checkNetworkStatus;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only raises the flag; an expand already past its loop still finishes, but build sees
            // the flag and returns null.
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as JSON to a file of the app's files folder, and loads it back. The file
     * holds the time of the save, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {

        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while load or save runs; load
         * polls it while reading and finish will not overwrite it.
         */
        public volatile TaskState state = TaskState.PENDING;
        /**
         * Save time in milliseconds: read from the file by load or set by save; toPlaylist copies
         * it into the playlist.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Kept after load until toPlaylist turns it into a playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A cancel while reading
         * leaves the loader cancelled with nothing loaded.
         */
        public void load(Context c, String filename) throws IOException {
            state = TaskState.RUNNING;
            try {
                InputStream in = c.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    // The whole file is buffered in memory; the cancel check runs once per 4 KB
                    // chunk.
                    while ((count = in.read(buffer)) != -1 && state != TaskState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (state == TaskState.CANCELLED) {
                    // Returns without parsing, leaving state CANCELLED and json as it was.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException, so the load fails.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = TaskState.FAILED;
                // Parse errors are rethrown as IOException so callers handle one exception type;
                // FileNotFoundException reaches the second catch as an IOException.
                throw new IOException(e);
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            }
        }

        public void save(Context c, String filename) throws IOException {
            state = TaskState.RUNNING;
            try {
                // One clock reading serves both the file and the timestamp field, so they agree.
                long now = System.currentTimeMillis();
                // The JSON is built before the file is opened, so a JSONException leaves any
                // earlier file as it was.
                byte[] text = toJson(playlist, now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces the file's content and keeps it to this app.
                FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                timestamp = now;
                finish();
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by load; null when nothing was loaded.
         */
        public Playlist toPlaylist(Context c) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                // tracks, each track's source, playlistMode, repeatMode, currentIndex and
                // checkNetworkStatus are required; a missing one throws and the call ends in
                // IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(text(track, "uri"), text(track, "title"), text(track, "artist"),
                            text(track, "album"), text(track, "year"), text(track, "description"),
                            AudioItem.Source.valueOf(track.getString("source"))));
                }
                // The shuffle order is not saved, so a loaded shuffled playlist makes a new order
                // on its first step.
                Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
                p.folder = text(json, "folder");
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Goes through setCurrentIndex, so a saved index past the end becomes -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                p.description = text(json, "description");
                p.author = text(json, "author");
                p.image = text(json, "image");
                p.info = text(json, "info");
                p.version = text(json, "version");
                p.category = text(json, "category");
                p.language = text(json, "language");
                p.source = text(json, "source");
                p.album = text(json, "album");
                p.artist = text(json, "artist");
                p.genre = text(json, "genre");
                p.outputFilename = text(json, "outputFilename");
                p.checkNetworkStatus = json.getBoolean("checkNetworkStatus");
                p.lastSaveTimestampMillis = timestamp;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == TaskState.FAILED;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        /** A cancel from the main thread wins over the end of the work. */
        private void finish() {
            if (state != TaskState.CANCELLED) {
                state = TaskState.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p, long now) throws JSONException {
            JSONArray tracks = new JSONArray();
            // currentIndex is written as the list index, not the shuffled position.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("description", item.description).put("source", item.source.name()));
            }
            return new JSONObject().put("timestamp", now).put("tracks", tracks)
                    .put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("playlistMode", p.playlistMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("description", p.description).put("author", p.author).put("image", p.image)
                    .put("info", p.info).put("version", p.version).put("category", p.category)
                    .put("language", p.language).put("source", p.source).put("album", p.album)
                    .put("artist", p.artist).put("genre", p.genre).put("outputFilename", p.outputFilename)
                    .put("checkNetworkStatus", p.checkNetworkStatus);
        }

        /** A field that was null when saved is absent from the file and null again here. */
        private static String text(JSONObject o, String name) throws JSONException {
            return o.has(name) ? o.getString(name) : null;
        }
    }
}
