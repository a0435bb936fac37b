/*
 * Classifies an item's media so callers can tell local files (embedded or on the device) from
 * streams; fromName maps the type strings.
 */
package com.mivorio.dev86290.app245500;

/**
 * Kinds of media an item points at, named as in the track types arrays: embedded in the assets,
 * a file on the device, a downloadable file, or a live stream.
 */
public enum MediaType {
    EMBEDDED,
    LOCAL,
    DOWNLOADABLE,
    STREAM;

    public boolean isLocal() {
        return this == EMBEDDED || this == LOCAL;
    }

    public boolean isStream() {
        return this == STREAM;
    }

    /**
     * Unknown or empty names count as downloadable.
     */
    static MediaType fromName(String name) {
        // Matching ignores case, so "stream" and "STREAM" both give STREAM. A null name matches
        // nothing, because equalsIgnoreCase returns false for null.
        for (MediaType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return DOWNLOADABLE;
    }
}
