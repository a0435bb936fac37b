/*
 * Choice between streaming a downloadable episode and fetching it before playback.
 */
package com.mivorio.dev86290.app245500;

/**
 * How a downloadable episode is played: streamed, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
