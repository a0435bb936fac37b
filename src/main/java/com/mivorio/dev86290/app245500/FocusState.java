/*
 * The audio focus levels a player can be in, from silent to full.
 */
package com.mivorio.dev86290.app245500;

/**
 * How much of the audio focus the player holds: none (it must be quiet), none but it may play
 * ducked, or all of it.
 */
public enum FocusState {
	NoFocusNoDuck,
	NoFocusCanDuck,
	Focused
}
