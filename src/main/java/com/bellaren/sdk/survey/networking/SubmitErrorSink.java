package com.bellaren.sdk.survey.networking;

import com.bellaren.sdk.survey.SurveyError;
import com.bellaren.sdk.survey.SurveyManager;

/**
 * Posted to the main thread with a survey submit error: 0 = request could not be built,
 * 1 = rejected by the server, any other value = failed request (queued for retry).
 */
public final class SubmitErrorSink implements Runnable {
    public final SurveyManager.ResponseCallback callback;
    public final SurveyError error;
    public final int kind;

    public SubmitErrorSink(SurveyManager.ResponseCallback callback, SurveyError error, int kind) {
        this.callback = callback;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SurveyNetworkClient.deliverSubmitBuildError(callback, error);
                break;

            case 1:
                SurveyNetworkClient.deliverSubmitRejected(callback, error);
                break;

            default:
                SurveyNetworkClient.deliverSubmitFailure(callback, error);
                break;
        }
    }
}
