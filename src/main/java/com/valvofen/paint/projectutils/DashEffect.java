/*
 * A dash path effect that keeps its intervals and phase so they can be read back and compared by
 * value.
 */
package com.valvofen.paint.projectutils;

import android.graphics.DashPathEffect;

public class DashEffect extends DashPathEffect{

    private float[] mIntervals;
    private float mPhase;

    public DashEffect(float[] intervals, float phase) {
        super(intervals, phase);

        // The caller's array reference is stored as is, so later writes to that array show through
        // getIntervals.
        mIntervals = intervals;
        mPhase = phase;

    }

    public float[] getIntervals() {
        return mIntervals;
    }

    public float getPhase() {
        return mPhase;
    }

    /**
     * Compares only the first two intervals and the phase, so both arrays are expected to hold at
     * least two entries, as getDashedPath builds them.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o == this) {
                return true;
            } else if (o instanceof DashEffect) {
                DashEffect effect = (DashEffect) o;

                float[] intervals = effect.getIntervals();
                float phase = effect.getPhase();

                if (intervals[0] == mIntervals[0] && intervals[1] == mIntervals[1] && mPhase == phase) {
                    return true;
                }
            }
        }

        return false;
    }
}
