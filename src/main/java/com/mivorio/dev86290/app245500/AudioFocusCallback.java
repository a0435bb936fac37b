/*
 * Receives audio focus changes after AudioFocusHelper has translated them.
 */
package com.mivorio.dev86290.app245500;

public interface AudioFocusCallback {

	public void onFocusGained();

	public void onFocusLost(boolean canDuck);

}
