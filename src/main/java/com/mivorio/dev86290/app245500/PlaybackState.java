/*
 * The four states shared by the audio service and its Playlist; Playlist writes them by name into
 * parcels.
 */
package com.mivorio.dev86290.app245500;

/**
 * Play states of the audio service and of the playlist it plays.
 */
public enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
