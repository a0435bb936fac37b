/*
 * Two origins, declared in this order: URI first, then MANUAL.
 */
package com.mivorio.dev86290.app245500;

/**
 * Where a playlist or an item came from.
 */
public enum PlaylistSource {
    URI,
    MANUAL
}
