package com.mivorio.dev86290.app245500;

/**
 * The parser whose track entries are TrackInfo objects.
 */
final class TrackListParser {
}
