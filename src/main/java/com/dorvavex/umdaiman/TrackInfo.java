/*
 * Plain holder that TagTask fills from the retriever; any field may be null when its tag is
 * absent.
 */
package com.dorvavex.umdaiman;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
