/*
 * Holds the callback that AudioCacheMap.setStatus calls with an item's key and its new status.
 */
package com.dorvavex.umdaiman;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status newStatus);
    }
}
