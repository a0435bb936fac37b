/*
 * Actions a player may offer for the track it holds, checked before a caller requests them.
 */
package com.mivorio.dev86290.app245500;

/**
 * What a caller may ask of the player once it holds a track; see AudioPlayer.supports.
 */
public enum MediaAction {
	PAUSE,
	SEEK_TO
}
