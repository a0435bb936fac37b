/*
 * Holds the single mode a feed entry can open in.
 */
package com.mivorio.dev86290.app245500;

/**
 * What opening a feed entry shows. SHOW_RSS_CONTENT shows the entry's own content (title,
 * description, photo) in the detail activity.
 */
public enum ContentMode {
    SHOW_RSS_CONTENT
}
