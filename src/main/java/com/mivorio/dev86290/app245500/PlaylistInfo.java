package com.mivorio.dev86290.app245500;

/**
 * Details of an imported playlist, carried by ImportResult.
 */
public final class PlaylistInfo {
}
