/*
 * One queued icon load: the icon index to read and the target to receive it.
 */
package com.mivorio.dev86290.app245500;

final class LoadRequest {
	public DrawableTarget target;
	public int resourceId;
	final IconLoader owner;
	
	LoadRequest(IconLoader owner) {
		this.owner = owner;
	}
}
