/*
 * Ranks candidate activities by how recently and how much their packages were used. Weights are
 * reset to zero, each usage record's weight is added to the activity from the same package, and
 * the list is sorted by ScoredActivity's own ordering.
 */
package com.mivorio.dev86290.app245500;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageRanker implements RankingStrategy {
    private final Map                  scores;
    final ResolverHolder        resolver;

    PackageRanker(ResolverHolder resolver) {
        this.resolver   = resolver;
        this.scores     = new HashMap();
    }

    @Override
    public final void rank(List matches, List usage) {
        final Map scoreMap = this.scores;

        scoreMap.clear();

        int iCount = matches.size();

        for (int i = 0; i < iCount; i++)  {
            ScoredActivity sa = (ScoredActivity)matches.get(i);
            sa.weight = 0.0F;
            // Keyed by package name, so a later activity from the same package replaces an earlier
            // one and only the last receives weight.
            scoreMap.put(sa.resolveInfo.activityInfo.packageName, sa);
        }

        int count = usage.size();

        // Newer usage records count more; each older one is weighted down by 0.95.
        float decay = 1.0F;
        for (int i = count - 1; i >= 0; --i)  {
            UsageRecord ev = (UsageRecord)usage.get(i);
            String pkg     = ev.activity.getPackageName();
            ScoredActivity aInfo = (ScoredActivity)scoreMap.get(pkg);

            if (aInfo != null)  {
                aInfo.weight += ev.weight * decay;
                // Decay shrinks only on a match. For three matching records of weight 1, the
                // newest adds 1, the next 0.95 and the oldest 0.9025.
                decay *= 0.95F;
            }
        }

        Collections.sort(matches);
    }

}
