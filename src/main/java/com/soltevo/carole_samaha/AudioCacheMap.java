package com.soltevo.carole_samaha;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index of one cache file: track URL to {@link CacheItem}. State changes are
 * reported to {@link #callback}; files it deletes itself are reported to {@link #listener}. It is
 * kept on disk as JSON.
 */
public class AudioCacheMap
{
    /** Reports a file deletion the map did itself. */
    public interface Listener
    {
        void onDeleteResult (String key, String path, boolean result);
    }

    /**
     * Has no listener, so deletions made by its merges go unreported.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap (null);

    /** Folder the downloads go to; set by AudioCacheService when it is created. */
    static String directory;

    /**
     * Read without the lock in setState. The local copy taken there keeps the null check and the
     * call on the same object.
     */
    PlaylistLoadTask.Listener callback;

    Listener listener;

    /**
     * Insertion order is kept, so write emits keys in the order they were first tracked.
     */
    private final Map <String, CacheItem> items = new LinkedHashMap <> ();

    public AudioCacheMap (Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Callers hold the lock. An unknown key gets a new empty item that is stored, so every setter
     * starts tracking its key.
     */
    private CacheItem item (String key)
    {
        CacheItem item = items.get (key);

        if (item == null)
        {
            item = CacheItem.empty ();

            items.put (key, item);
        }

        return item;
    }

    public final void setProgress (String key, int progress)
    {
        synchronized (this)
        {
            item (key).progress = progress;
        }
    }

    public final void setState (String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = item (key);

            // Setting the same state again triggers no callback.
            if (item.state == state)
                return;

            item.state = state;
        }

        // The callback runs after the lock is released, so listener code never runs while the map
        // is held.
        PlaylistLoadTask.Listener callback = this.callback;

        if (callback != null)
            callback.onStateChanged (key, state);
    }

    public final synchronized void setDownloaded (String key, boolean downloaded)
    {
        item (key).downloaded = downloaded;
    }

    public final synchronized void setPath (String key, String path)
    {
        item (key).fileName = path;
    }

    /**
     * Getters never add an item: an unknown key reads as NONE here, as false, as "" or as a fresh
     * empty item below.
     */
    public final synchronized CacheItem.CacheState getState (String key)
    {
        CacheItem item = items.get (key);

        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** True when the key has a complete local copy. */
    public final synchronized boolean exists (String key)
    {
        CacheItem item = items.get (key);

        return item != null && item.downloaded;
    }

    public final synchronized String getPath (String key)
    {
        CacheItem item = items.get (key);

        return item != null ? item.fileName : "";
    }

    public final synchronized boolean isTracked (String key)
    {
        return items.containsKey (key);
    }

    /**
     * For an unknown key the returned item is not stored, so changes to it never reach the map.
     */
    public final synchronized CacheItem getItem (String key)
    {
        CacheItem item = items.get (key);

        return item != null ? item : CacheItem.empty ();
    }

    public final String getDirectory ()
    {
        return directory;
    }

    /** A path in the cache folder, named after the key, that no file has yet. */
    public final String getTempPath (String key)
    {
        // The name comes from the URL alone; no content type or disposition is passed.
        final String name = URLUtil.guessFileName (key, null, null);

        File file = new File (directory, name);

        // If "song.mp3" exists, this tries "1_song.mp3", then "2_song.mp3". Nothing is reserved,
        // so two calls made before either file exists return the same path.
        for (int i = 1; file.exists (); i++)
            file = new File (directory, i + "_" + name);

        return file.getAbsolutePath ();
    }

    /**
     * Takes in the other map's items, which are the newer ones, except where only this map has
     * the complete copy. When both hold a complete copy in different files, the other map's file
     * is surplus and is deleted.
     */
    public final void mergeFrom (AudioCacheMap other)
    {
        final Map <String, CacheItem> theirs;

        // Copies under the other map's lock and then works under this one's. Both locks are never
        // held together, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            theirs = new LinkedHashMap <> (other.items);
        }

        synchronized (this)
        {
            for (Map.Entry <String, CacheItem> entry : theirs.entrySet ())
            {
                final String key = entry.getKey ();
                final CacheItem mine = items.get (key);
                final CacheItem their = entry.getValue ();

                // Theirs wins whenever this map has no complete copy, even if theirs is incomplete
                // too.
                if (mine == null || !mine.downloaded)
                    items.put (key, their);
                else if (their.downloaded && !their.fileName.equals (mine.fileName))
                {
                    final String path = their.fileName;

                    new FileDeleterTask (new FileDeleterTask.Callback ()
                    {
                        @Override
                        public void onResult (boolean result)
                        {
                            // The listener is read when the deletion ends, so it can be set or
                            // cleared meanwhile.
                            Listener listener = AudioCacheMap.this.listener;

                            if (listener != null)
                                listener.onDeleteResult (key, path, result);
                        }
                    }).execute (path);
                }
            }
        }
    }

    /** Reads a map written by {@link #write}. */
    static AudioCacheMap read (File file) throws IOException, JSONException
    {
        // The whole file is read at once and decoded as UTF-8.
        final JSONObject json = new JSONObject (new String (Files.readAllBytes (file.toPath ()), StandardCharsets.UTF_8));

        final AudioCacheMap map = new AudioCacheMap (null);

        for (Iterator <String> keys = json.keys (); keys.hasNext (); )
        {
            final String key = keys.next ();
            final JSONObject entry = json.getJSONObject (key);
            final CacheItem item = CacheItem.empty ();

            // A missing field throws JSONException and an unknown state name throws
            // IllegalArgumentException. Either one ends the whole read.
            item.state = CacheItem.CacheState.valueOf (entry.getString ("state"));
            item.fileName = entry.getString ("fileName");
            item.downloaded = entry.getBoolean ("downloaded");
            item.progress = entry.getInt ("progress");

            map.items.put (key, item);
        }

        return map;
    }

    /** Writes the map as one JSON object, key to item. */
    final void write (File file) throws IOException, JSONException
    {
        final JSONObject json = new JSONObject ();

        // Only the JSON is built under the lock; the file is written after it is released.
        synchronized (this)
        {
            for (Map.Entry <String, CacheItem> entry : items.entrySet ())
            {
                final CacheItem item = entry.getValue ();

                json.put (entry.getKey (), new JSONObject ()
                    .put ("state", item.state.name ())
                    .put ("fileName", item.fileName)
                    .put ("downloaded", item.downloaded)
                    .put ("progress", item.progress));
            }
        }

        try (OutputStream out = new FileOutputStream (file))
        {
            out.write (json.toString ().getBytes (StandardCharsets.UTF_8));
        }
    }
}
