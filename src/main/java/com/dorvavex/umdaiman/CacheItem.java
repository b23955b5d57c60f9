/*
 * Holds what is known about one URL's download: whether it is cached, its status, its file name
 * and a progress number. empty() returns a fresh item with these defaults.
 */
package com.dorvavex.umdaiman;

/**
 * The cache state of one URL. fileName is the file's name inside the cache directory; it is empty
 * until a path is set.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    public String fileName = "";
    public int progress;

    /**
     * A new item on each call, because callers may change its fields.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
