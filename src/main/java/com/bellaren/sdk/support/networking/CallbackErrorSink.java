/*
 * Adapts one of six request callback interfaces to the single ErrorSink interface, so error paths
 * can report failures without knowing which callback type started the request. The number stored
 * with the callback chooses which interface its onError is called through.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.networking.SupportNetworkClient.ErrorSink;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqArticleCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqSearchCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqSectionsCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketListCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.UnreadCountCallback;

public final class CallbackErrorSink implements ErrorSink {

    /**
     * 0 unread count, 1 ticket list, 2 FAQ sections, 3 single ticket, 4 FAQ search; any other
     * value means FAQ article.
     */
    public final int callbackType;
    public final Object callback;

    public CallbackErrorSink(Object callback, int callbackType) {
        this.callbackType = callbackType;
        this.callback = callback;
    }

    // callbackType tells which callback interface the stored callback implements
    @Override
    public void onError(SupportError error) {
        // The callback must implement the interface matching its number, or the cast throws
        // ClassCastException. For example, a TicketCallback stored with number 5 fails in the
        // default branch.
        switch (callbackType) {
            case 0:
                ((UnreadCountCallback) callback).onError(error);
                break;
            case 1:
                ((TicketListCallback) callback).onError(error);
                break;
            case 2:
                ((FaqSectionsCallback) callback).onError(error);
                break;
            case 3:
                ((TicketCallback) callback).onError(error);
                break;
            case 4:
                ((FaqSearchCallback) callback).onError(error);
                break;
            default:
                ((FaqArticleCallback) callback).onError(error);
                break;
        }
    }
}
