/*
 * Two orders; PlaylistManagerReceiver copies the host's current one onto each received playlist.
 */
package com.mivorio.dev86290.app245500;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}
