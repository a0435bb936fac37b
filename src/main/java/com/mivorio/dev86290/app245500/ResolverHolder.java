package com.mivorio.dev86290.app245500;

/**
 * Owner of a PackageRanker: whatever holds the resolved matches and their usage history and asks
 * the ranker to order them.
 */
final class ResolverHolder {
}
