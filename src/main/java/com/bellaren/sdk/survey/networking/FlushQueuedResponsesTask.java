package com.bellaren.sdk.survey.networking;

/**
 * Posted to the survey client's executor to resend the queued survey responses.
 */
public final class FlushQueuedResponsesTask implements Runnable {
    public final SurveyNetworkClient client;
    public final int kind;

    public FlushQueuedResponsesTask(SurveyNetworkClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SurveyNetworkClient.runFlushQueuedResponsesTask(client);
    }
}
