package com.soltevo.carole_samaha;

/**
 * Carries the callback through which an {@link AudioCacheMap} reports the state changes of its
 * items.
 */
public interface PlaylistLoadTask
{
    interface Listener
    {
        /**
         * Called with the item's key and its new state.
         */
        void onStateChanged (String key, CacheItem.CacheState state);
    }
}
