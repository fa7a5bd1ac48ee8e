package com.soltevo.carole_samaha;

/**
 * One entry of the audio cache index: the state of a track's URL, the path of its local copy,
 * whether that copy is complete, and the playback progress kept for it.
 */
public class CacheItem
{
    /** What is happening with a cached track: its download and its playback. */
    public enum CacheState
    {
        NONE,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;

    /** Full path of the local copy, or "" when there is none. */
    public String fileName = "";

    public boolean downloaded;

    public int progress;

    /**
     * A new object on each call, with state NONE, no file, not downloaded and progress 0, so a
     * caller may change it freely.
     */
    public static CacheItem empty ()
    {
        return new CacheItem ();
    }
}
