/*
 * Holds a total and a completed unit count and keeps fractionCompleted equal to completed divided
 * by total, recomputed by either count setter; setFractionCompleted overrides it only until the
 * next count change.
 */
package com.telnemex.topic.model;

public class Progress {
    private long   totalUnitCount;
    private long   completedUnitCount;
    private double fractionCompleted;

    public long getTotalUnitCount() {
        return totalUnitCount;
    }

    public void setTotalUnitCount(long totalUnitCount) {
        this.totalUnitCount = totalUnitCount;

        updateFractionCompleted();
    }

    public long getCompletedUnitCount() {
        return completedUnitCount;
    }

    public void setCompletedUnitCount(long completedUnitCount) {
        this.completedUnitCount = completedUnitCount;

        updateFractionCompleted();
    }

    public double getFractionCompleted() {
        return fractionCompleted;
    }

    public void setFractionCompleted(double fractionCompleted) {
        this.fractionCompleted = fractionCompleted;
    }

    /**
     * Double division: 512 of 2048 gives 0.25; a total of 0 gives NaN or Infinity, and a total of
     * -1 gives a negative fraction.
     */
    private void updateFractionCompleted() {
        this.fractionCompleted = (double) completedUnitCount / totalUnitCount;
    }
}
