/*
 * Adapts a TicketCreateCallback to ErrorSink. With sinkType 0, errors go through
 * SupportNetworkClient.deliverTicketCreateError; any other value calls the callback's onError
 * directly.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.networking.SupportNetworkClient.ErrorSink;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketCreateCallback;

public final class TicketCreateErrorSink implements ErrorSink {

    public final int sinkType;
    public final TicketCreateCallback callback;

    public TicketCreateErrorSink(TicketCreateCallback callback, int sinkType) {
        this.sinkType = sinkType;
        this.callback = callback;
    }

    @Override
    public void onError(SupportError error) {
        // Only case 0 involves the client's ticket-create handling; every other number bypasses
        // it.
        switch (sinkType) {
            case 0:
                SupportNetworkClient.deliverTicketCreateError(callback, error);
                break;
            default:
                callback.onError(error);
                break;
        }
    }
}
