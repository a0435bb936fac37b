/*
 * Contract for playlist parsers: parse turns raw bytes plus the playlist's name, URL, file name,
 * source and user into an ImportResult, while isReady, getEntries and release expose and end the
 * parser's state.
 */
package com.mivorio.dev86290.app245500;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistImporter {
    boolean isReady();
    List    getEntries();

    ImportResult parse(
            ByteArrayInputStream data,
            String                playlistName,
            String                playlistUrl,
            String                fileName,
            PlaylistSource        source,
            String                user);

    void    release();
}
