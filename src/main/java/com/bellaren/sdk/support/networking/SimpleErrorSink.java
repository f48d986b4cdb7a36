/*
 * Adapts a SimpleCallback to ErrorSink. With callbackType 0, errors go through
 * SupportNetworkClient.deliverAddMessageError; any other value calls the callback's onError
 * directly.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.networking.SupportNetworkClient.ErrorSink;
import com.bellaren.sdk.support.networking.SupportNetworkClient.SimpleCallback;

public final class SimpleErrorSink implements ErrorSink {

    public final int callbackType;
    public final SimpleCallback callback;

    public SimpleErrorSink(SimpleCallback callback, int callbackType) {
        this.callbackType = callbackType;
        this.callback = callback;
    }

    @Override
    public void onError(SupportError error) {
        // Only case 0 adds the client's add-message handling; every other number skips it.
        switch (callbackType) {
            case 0:
                SupportNetworkClient.deliverAddMessageError(callback, error);
                break;
            default:
                callback.onError(error);
                break;
        }
    }
}
