/*
 * Names of the playback modes stored in preferences; STREAM is the only one.
 */
package com.dorvavex.umdaiman;

/**
 * How tracks are played.
 */
enum PlaybackMode {
    STREAM
}
