/*
 * Holds the thresholds that decide when a beta feedback prompt may appear, set through chainable
 * methods that each return the same instance. Every numeric setter clamps negative input to zero,
 * and the feature stays disabled until enabled(true) is called.
 */
package com.bellaren.sdk.rating;

public final class BetaFeedbackConfig {

    private int minTryCallsBeforeFirstShow = 2;
    private int minDaysSinceInstall = 1;
    private int minDaysBetweenShows = 4;
    private int minDaysAfterSent = 7;
    private int maxShowsPerVersion = 2;
    private int minDaysAfterRatingGate = 2;

    public BetaFeedbackConfig() { }

    public BetaFeedbackConfig enabled( boolean value ) {
        enabled = value;
        return this;
    }

    public int getMaxShowsPerVersion() { return maxShowsPerVersion; }

    public int getMinDaysAfterRatingGate() { return minDaysAfterRatingGate; }

    public int getMinDaysAfterSent() { return minDaysAfterSent; }

    public int getMinDaysBetweenShows() { return minDaysBetweenShows; }

    public int getMinDaysSinceInstall() { return minDaysSinceInstall; }

    public int getMinTryCallsBeforeFirstShow() { return minTryCallsBeforeFirstShow; }

    public boolean isEnabled() { return enabled; }

    /**
     * For example, maxShowsPerVersion(-5) stores 0 rather than a negative limit, and the other
     * numeric setters clamp the same way.
     */
    public BetaFeedbackConfig maxShowsPerVersion( int value ) {
        maxShowsPerVersion = Math.max( 0 , value );
        return this;
    }

    public BetaFeedbackConfig minDaysAfterRatingGate( int value ) {
        minDaysAfterRatingGate = Math.max( 0 , value );
        return this;
    }

    public BetaFeedbackConfig minDaysAfterSent( int value ) {
        minDaysAfterSent = Math.max( 0 , value );
        return this;
    }

    public BetaFeedbackConfig minDaysBetweenShows( int value ) {
        minDaysBetweenShows = Math.max( 0 , value );
        return this;
    }

    public BetaFeedbackConfig minDaysSinceInstall( int value ) {
        minDaysSinceInstall = Math.max( 0 , value );
        return this;
    }

    public BetaFeedbackConfig minTryCallsBeforeFirstShow( int value ) {
        minTryCallsBeforeFirstShow = Math.max( 0 , value );
        return this;
    }

    /**
     * Declared last but still set to false when an instance is built, so a new config reports
     * isEnabled() as false.
     */
    private boolean enabled = false;
}
