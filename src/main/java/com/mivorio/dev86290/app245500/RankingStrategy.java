/*
 * Single method; implementations reorder matches directly and return nothing.
 */
package com.mivorio.dev86290.app245500;

import java.util.List;

/**
 * Orders a list of ScoredActivity matches in place, using a list of UsageRecord entries, oldest
 * first.
 */
interface RankingStrategy {
    void rank(List matches, List usage);
}
