/*
 * Holds the seven fields of one statistics line. A single shared instance stands for "no info".
 */
package com.dorvavex.umdaiman;

/**
 * The statistics a live stream's server publishes on its /7.html page.
 */
final class ShoutcastInfo {
    /**
     * Shared by every empty() call, so its fields must not be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /**
     * Non-zero while the stream is online.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "" so that getStreamTitle on a new or empty info returns a string, not null.
     */
    String streamTitle = "";

    /**
     * The one instance that stands for "no stream info"; callers compare by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
