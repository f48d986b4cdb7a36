package com.bellaren.sdk.rating;

/**
 * Lifecycle observer for Rating Gate prompts.
 */
public interface RatingGateListener {

    /** The prompt was presented to the user. */
    void onShown();

    /** The user rated {@code stars}. */
    void onRated(final int stars);

    /** Feedback (a {@code stars} rating, possibly with text) was reported. */
    void onFeedbackSent(final int stars);

    /** The user dismissed the prompt without submitting anything. */
    void onDismissed();
}
