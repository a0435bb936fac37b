/*
 * Mutable track record filled by its parser, with empty-string defaults and an empty item list.
 */
package com.mivorio.dev86290.app245500;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
	final TrackListParser owner;
	String title;
	String artist;
	String album;
	String uri;
	List items;
	
	TrackInfo(TrackListParser parser) {
		this.owner = parser;
		this.title = "";
		this.artist = "";
		this.album = "";
		this.uri = "";
		this.items = new ArrayList();
	}
}
