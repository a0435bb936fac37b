/*
 * compareTo compares the other weight with this one, reversing the natural order: weights 0.2 and
 * 0.9 sort as 0.9 then 0.2. Weight starts at 0.
 */
package com.mivorio.dev86290.app245500;

import android.content.pm.ResolveInfo;

/**
 * An activity that matches an intent, with the weight a RankingStrategy gives it. Sorting puts
 * the heaviest first.
 */
final class ScoredActivity implements Comparable {
    final ResolveInfo resolveInfo;
    float             weight;

    ScoredActivity(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public final int compareTo(Object other) {
        return Float.compare(((ScoredActivity) other).weight, this.weight);
    }
}
