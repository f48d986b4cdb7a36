package com.bellaren.sdk.survey.networking;

import com.bellaren.sdk.survey.SurveyError;

/**
 * Posted to the main thread with a survey fetch error: 0 = rejected by the server, any other
 * value = failed request.
 */
public final class FetchErrorSink implements Runnable {
    public final SurveyNetworkClient.SurveyNetworkCallback callback;
    public final SurveyError error;
    public final int kind;

    public FetchErrorSink(SurveyNetworkClient.SurveyNetworkCallback callback, SurveyError error, int kind) {
        this.callback = callback;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SurveyNetworkClient.deliverFetchRejected(callback, error);
                break;

            default:
                SurveyNetworkClient.deliverFetchFailure(callback, error);
                break;
        }
    }
}
