/*
 * Defers reporting a SupportError to an ErrorSink as a Runnable, with reason choosing which
 * SupportNetworkClient deliver method runs.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.networking.SupportNetworkClient.ErrorSink;

public final class ErrorNotifier implements Runnable {

    public final int reason;
    public final ErrorSink sink;
    public final SupportError error;

    /**
     * Takes the sink first and the reason last, unlike the field order.
     */
    public ErrorNotifier(ErrorSink sink, SupportError error, int reason) {
        this.reason = reason;
        this.sink = sink;
        this.error = error;
    }

    @Override
    public void run() {
        // Any value other than 0 or 1, including negatives, falls through to deliverRequestError.
        switch (reason) {
            case 0:
                SupportNetworkClient.deliverExceptionError(sink, error);
                break;
            case 1:
                SupportNetworkClient.deliverRefusal(sink, error);
                break;
            default:
                SupportNetworkClient.deliverRequestError(sink, error);
                break;
        }
    }
}
