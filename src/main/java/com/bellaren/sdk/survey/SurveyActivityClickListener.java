/*
 * Routes a tap on a survey screen button to SurveyActivity's close, previous or next dispatcher,
 * chosen by the action index fixed at construction.
 */
package com.bellaren.sdk.survey;

import android.view.View;

public final class SurveyActivityClickListener implements View.OnClickListener {
    public final int actionIndex;
    public final SurveyActivity activity;
    /**
     * @param actionIndex 0 = close, 1 = previous, any other value = next/continue
     */
    public SurveyActivityClickListener(SurveyActivity activity, int actionIndex) {
        this.actionIndex = actionIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Indices 0 and 1 are matched exactly; every other value, including unexpected ones such
        // as 2 or -1, is treated as next/continue.
        switch (actionIndex) {
            case 0:
                SurveyActivity.dispatchCloseClick(activity, view);
                break;

            case 1:
                SurveyActivity.dispatchPreviousClick(activity, view);
                break;

            default:
                SurveyActivity.dispatchNextClick(activity, view);
                break;
        }
    }
}
