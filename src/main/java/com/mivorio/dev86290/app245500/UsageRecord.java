/*
 * Value holder with two final fields set only in the constructor; it has no methods.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;

/**
 * One use of an activity, with the weight that use counts for.
 */
final class UsageRecord {
    final ComponentName activity;
    final float         weight;

    UsageRecord(ComponentName activity, float weight) {
        this.activity = activity;
        this.weight   = weight;
    }
}
