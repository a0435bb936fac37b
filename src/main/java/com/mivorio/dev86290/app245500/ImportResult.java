/*
 * Mutable holder returned by PlaylistImporter.parse: the entries, the playlist info and a validity
 * flag.
 */
package com.mivorio.dev86290.app245500;

import java.util.List;

public final class ImportResult {
    public  List                    entries;
    public  PlaylistInfo            info;
    public  boolean                 valid;
}
