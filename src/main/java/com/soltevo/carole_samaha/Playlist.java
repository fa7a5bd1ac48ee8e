package com.soltevo.carole_samaha;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, built from its four string arrays (files, titles, descriptions,
 * track types), with the current track, the play order and the shuffle and repeat modes.
 * {@link PlaylistExpander} builds one, {@link PlaylistLoader} keeps one in a JSON file.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the listener asked (always wraps round), or a track ended (repeat
     * mode decides).
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The fields a playlist carries unchanged: copied by the expander and kept in the file. */
    private static final String[] DETAILS = {"folder", "ownerClass", "title", "name", "artist",
            "description", "album", "artwork", "author", "imageUrl", "copyright", "creator", "info",
            "annotation", "image", "subtitle", "type", "count", "coverArt", "ownerId", "imageName",
            "category", "artUrl", "genre", "artworkUrl", "tags", "location", "trackType",
            "artworkName", "config", "options", "flags", "metadata",
            "files", "titles", "descriptions", "trackTypes"};

    /** The key the playlist was built with ("Audio5748NN/playlist_..."). */
    public String id;
    /** The assets folder of its bundled tracks; the key unless a manager copies another. */
    public String folder;
    /** Class name of the screen that owns it. */
    public String ownerClass;
    public String title, name, artist, description, album, artwork, author, imageUrl, copyright,
            creator, info, annotation, image, subtitle, type, coverArt, ownerId, imageName,
            category, artUrl, genre, artworkUrl, tags, location, trackType, artworkName, config,
            options, flags, metadata;
    public int count;
    /** The arrays the tracks were made from. */
    public String[] files, titles, descriptions, trackTypes;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not among DETAILS, so the expander does not copy it and the file does not keep it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indices in play order. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem then returns null. The index is not saved, so
     * a loaded playlist also starts at -1.
     */
    private int currentIndex = -1;

    /** True when the arrays hold a live stream with an address, which the manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array. One stream entry with a non-empty file is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]).isStream() && files[i].length() > 0) return true;
        }
        return false;
    }

    /** Playlists share no state to prepare before they are compared; nothing to do. */
    public static void checkState() {
    }

    /**
     * Appends, so it runs once, on a new playlist. Items follow files. Missing titles,
     * descriptions or types become null, and a null type means FILE. The order starts as 0..n-1
     * and is shuffled only in SHUFFLE mode.
     */
    private void makeItems() {
        int n = files == null ? 0 : files.length;
        for (int i = 0; i < n; i++) {
            String trackType = at(trackTypes, i);
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    trackType == null ? AudioItem.Type.FILE : AudioItem.Type.of(trackType)));
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : null;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing.
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** The same playlist: same key. */
    public boolean matches(Playlist other) {
        // Two playlists without a key also match.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very playlist object. */
    public boolean equalsPlaylist(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so it need not be shuffled again. */
    public boolean isSameList(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int position = 0; position < size(); position++) {
            // Compares in play order. In SEQUENTIAL the order list is not used, so the same tracks
            // in the same array order are enough.
            if (!getItem(indexAt(position)).isSame(other.getItem(other.indexAt(position)))) return false;
        }
        return true;
    }

    /** A new random play order. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private int indexAt(int position) {
        // Only SHUFFLE reads the order list. Switching to SHUFFLE later uses the order makeItems
        // built until shuffle() is called.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        // An invalid index, such as -1 before any track, gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // From no track or from the first, the position goes negative and wraps to the last: with
        // 3 tracks, -1 - 1 = -2 gives position 2. Repeat mode plays no part here.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /**
     * Moves to the next track in play order. Returns false when a track ended at the end of the
     * list with repeat off, or the list is empty; the current track is then left as it is.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Repeat-one keeps the track only when it ended; MANUAL still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so the next track is the first in play
        // order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With 3 tracks at position 2, an ended track stops here when repeat is off. With
            // ALL_TRACKS, or with MANUAL, it wraps to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private static void copyDetails(Object from, Object to) {
        try {
            // Fields are found by name on both objects, so each DETAILS name must be a public
            // field of Playlist and of PlaylistExpander; a missing one throws
            // IllegalStateException. References are assigned, so the arrays are shared with the
            // expander.
            for (String name : DETAILS) {
                to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a playlist from string arrays: from a screen's resources (the screen's own list, or
     * the empty one it hands its manager), or from the arrays a manager adds when it expands.
     */
    public static class PlaylistExpander {
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String ownerClass;
        public String title, name, artist, description, album, artwork, author, imageUrl,
                copyright, creator, info, annotation, image, subtitle, type, coverArt, ownerId,
                imageName, category, artUrl, genre, artworkUrl, tags, location, trackType,
                artworkName, config, options, flags, metadata;
        public int count;
        public String[] files, titles, descriptions, trackTypes;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Keeps nothing of the context. The key stays null, and so do the id and folder built from
         * it.
         */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist that already exists: its key and title. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds the tracks of the four arrays after any it holds. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Each array is joined on its own, so the four stay aligned only when every call
            // passes arrays of one length. When one side is null, the other array itself is kept,
            // not a copy.
            this.files = join(this.files, files);
            this.titles = join(this.titles, titles);
            this.descriptions = join(this.descriptions, descriptions);
            this.trackTypes = join(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] join(String[] first, String[] second) {
            if (first == null) return second;
            if (second == null) return first;
            String[] both = new String[first.length + second.length];
            System.arraycopy(first, 0, both, 0, first.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // A cancelled expander stays cancelled and never builds again.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            copyDetails(this, playlist);
            playlist.id = key;
            // Bundled tracks are looked up under the key unless a folder was given.
            if (playlist.folder == null) playlist.folder = key;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.makeItems();
            // Checked again because cancel() may come from another thread while the items are
            // made.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return null;
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files folder. The file
     * holds the time it was saved, so that a load can tell how old it is.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when it isn't there. A file that isn't a
         * saved playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves json null.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file without "saved" fails here, like one that isn't JSON.
                timestamp = json.getLong("saved");
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                json = null;
                moveTo(LoaderState.FAILED);
            }
        }

        private synchronized void moveTo(LoaderState next) {
            // Never leaves CANCELLED, so a cancel made during the load survives its end.
            if (state != LoaderState.CANCELLED) state = next;
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            if (json == null) return null;
            Playlist loaded = new Playlist();
            // Checked with isNull because optString would give "" for a key that is missing or
            // null.
            loaded.id = json.isNull("id") ? null : json.optString("id");
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            try {
                for (String name : DETAILS) {
                    // The field is looked up before the key is checked, so a DETAILS name without
                    // a field fails even when the file lacks that key.
                    Field field = Playlist.class.getField(name);
                    // A missing key keeps the field's default.
                    if (json.isNull(name)) continue;
                    if (field.getType() == String[].class) {
                        JSONArray array = json.getJSONArray(name);
                        String[] values = new String[array.length()];
                        for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
                        field.set(loaded, values);
                    } else if (field.getType() == int.class) {
                        field.setInt(loaded, json.getInt(name));
                    } else {
                        field.set(loaded, json.getString(name));
                    }
                }
            } catch (JSONException | ReflectiveOperationException e) {
                // A value of the wrong kind rejects the whole file.
                return null;
            }
            loaded.makeItems();
            return loaded;
        }

        /** Writes the playlist given to the constructor, with the time now. */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor.
            state = LoaderState.RUNNING;
            JSONObject out = new JSONObject();
            try {
                out.put("saved", System.currentTimeMillis());
                // A null id leaves the key out, which getPlaylist reads back as null.
                out.put("id", playlist.id);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                for (String name : DETAILS) {
                    Object value = Playlist.class.getField(name).get(playlist);
                    // String arrays are written as JSON arrays and other values as they are; a
                    // null value leaves its key out.
                    out.put(name, value instanceof String[] ? new JSONArray(value) : value);
                }
            } catch (JSONException | ReflectiveOperationException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                file.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            moveTo(LoaderState.FINISHED);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
