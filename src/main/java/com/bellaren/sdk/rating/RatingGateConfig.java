/*
 * Holds the Rating Gate tunables as a fluent builder: each setter stores its value and returns
 * this so calls can be chained, and each getter returns the set value or the field default.
 * Numeric setters pass their input through Math.max(0, value), so a negative input becomes 0.
 * Booleans and the store id are stored exactly as given.
 */
package com.bellaren.sdk.rating;

/**
 * Client tunables for the Rating Gate. Every value has a default; the numeric setters clamp
 * negative values to 0.
 */
public final class RatingGateConfig {

    private static final boolean DEFAULT_FEEDBACK_CREATES_TICKET = true;

    /**
     * Has no default, so it stays null until appStoreId is called; the setter does not check the
     * value.
     */
    private String appStoreId;
    private int minDaysBetweenShows = 7;
    private int minDaysAfterFiveStars = 21;
    private boolean oncePerRelease = true;
    private int minTryCallsBeforeFirstShow = 3;
    private int minDaysSinceInstall = 7;
    private boolean feedbackCreatesTicket = DEFAULT_FEEDBACK_CREATES_TICKET;
    private int reAskAfterFeedbackDays = 30;
    private boolean reAskRequiresNewRelease = true;

    public String getAppStoreId() {
        return appStoreId;
    }

    public int getMinDaysBetweenShows() {
        return minDaysBetweenShows;
    }

    public int getMinDaysAfterFiveStars() {
        return minDaysAfterFiveStars;
    }

    public boolean isOncePerRelease() {
        return oncePerRelease;
    }

    public int getMinTryCallsBeforeFirstShow() {
        return minTryCallsBeforeFirstShow;
    }

    public int getMinDaysSinceInstall() {
        return minDaysSinceInstall;
    }

    public boolean isFeedbackCreatesTicket() {
        return feedbackCreatesTicket;
    }

    public int getReAskAfterFeedbackDays() {
        return reAskAfterFeedbackDays;
    }

    public boolean isReAskRequiresNewRelease() {
        return reAskRequiresNewRelease;
    }

    public RatingGateConfig appStoreId(final String value) {
        appStoreId = value;
        return this;
    }

    public RatingGateConfig minDaysBetweenShows(final int value) {
        // minDaysBetweenShows(-3) stores 0 and minDaysBetweenShows(10) stores 10; every int setter
        // here clamps the same way, and 0 itself is kept.
        minDaysBetweenShows = Math.max(0, value);
        return this;
    }

    public RatingGateConfig minDaysAfterFiveStars(final int value) {
        minDaysAfterFiveStars = Math.max(0, value);
        return this;
    }

    public RatingGateConfig oncePerRelease(final boolean value) {
        oncePerRelease = value;
        return this;
    }

    public RatingGateConfig minTryCallsBeforeFirstShow(final int value) {
        minTryCallsBeforeFirstShow = Math.max(0, value);
        return this;
    }

    public RatingGateConfig minDaysSinceInstall(final int value) {
        minDaysSinceInstall = Math.max(0, value);
        return this;
    }

    /** Whether rating feedback creates a support ticket. Default {@code true}. */
    public RatingGateConfig feedbackCreatesTicket(final boolean value) {
        feedbackCreatesTicket = value;
        return this;
    }

    public RatingGateConfig reAskAfterFeedbackDays(final int value) {
        reAskAfterFeedbackDays = Math.max(0, value);
        return this;
    }

    public RatingGateConfig reAskRequiresNewRelease(final boolean value) {
        reAskRequiresNewRelease = value;
        return this;
    }
}
