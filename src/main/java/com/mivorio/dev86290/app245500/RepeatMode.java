/*
 * Three modes; PlaylistManagerReceiver sets OFF on every playlist it receives.
 */
package com.mivorio.dev86290.app245500;

/**
 * What follows the end of a track.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
