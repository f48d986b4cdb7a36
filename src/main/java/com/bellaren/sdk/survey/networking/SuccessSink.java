/*
 * Carries one result of a survey network call to its callback when posted and run. The first
 * constructor holds a fetched survey for a fetch callback, and the second holds a response id for
 * a submit callback. run picks the delivery by kind alone.
 */
package com.bellaren.sdk.survey.networking;

import com.bellaren.sdk.survey.SurveyManager;
import com.bellaren.sdk.survey.model.Survey;

/**
 * Posted to the main thread with a survey client's success result: 17 = fetched survey, any
 * other value = submitted response id.
 */
public final class SuccessSink implements Runnable {
    /**
     * Only kind chooses the branch, so a sink built for a fetch needs 17; any other value takes
     * the submit branch with its null id and callback.
     */
    public final int kind;
    public final SurveyNetworkClient.SurveyNetworkCallback fetchCallback;
    public final Survey survey;
    public final String responseId;
    public final SurveyManager.ResponseCallback responseCallback;

    /**
     * The submit fields are left null.
     */
    public SuccessSink(int kind, SurveyNetworkClient.SurveyNetworkCallback fetchCallback, Survey survey) {
        this.kind = kind;
        this.fetchCallback = fetchCallback;
        this.survey = survey;
        this.responseId = null;
        this.responseCallback = null;
    }

    /**
     * The fetch fields are left null; kind should not be 17 here.
     */
    public SuccessSink(String responseId, int kind, SurveyManager.ResponseCallback responseCallback) {
        this.kind = kind;
        this.fetchCallback = null;
        this.survey = null;
        this.responseId = responseId;
        this.responseCallback = responseCallback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17:
                SurveyNetworkClient.deliverFetchSuccess(fetchCallback, survey);
                break;

            default:
                SurveyNetworkClient.deliverSubmitSuccess(responseCallback, responseId);
                break;
        }
    }
}
