/*
 * Carries a finished request's result and its callback as a Runnable, so delivery can be scheduled
 * as a task. When run, it picks the matching static deliver method in SupportNetworkClient by
 * number.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.model.FaqArticle;
import com.bellaren.sdk.support.model.FaqSection;
import com.bellaren.sdk.support.model.SupportTicket;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqArticleCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqSearchCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqSectionsCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketListCallback;

import java.util.ArrayList;

public final class CallbackResultRunnable implements Runnable {

    /**
     * 0 ticket list, 1 FAQ sections, 2 single ticket, 3 FAQ search results; any other value means
     * a single FAQ article. This numbering differs from CallbackErrorSink's.
     */
    public final int resultType;
    public final Object callback;
    /**
     * Kept as Object and cast in run. The list cases require an actual ArrayList, not just any
     * List, or ClassCastException results.
     */
    public final Object result;

    public CallbackResultRunnable(int resultType, Object callback, Object result) {
        this.resultType = resultType;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        switch (resultType) {
            // The generic list casts are unchecked, so a list holding the wrong element type
            // passes here and fails only where an element is used.
            case 0:
                //noinspection unchecked
                SupportNetworkClient.deliverTicketList((TicketListCallback) callback,
                        (ArrayList<SupportTicket>) result);
                break;
            case 1:
                //noinspection unchecked
                SupportNetworkClient.deliverFaqSections((FaqSectionsCallback) callback,
                        (ArrayList<FaqSection>) result);
                break;
            case 2:
                SupportNetworkClient.deliverTicket((TicketCallback) callback, (SupportTicket) result);
                break;
            case 3:
                //noinspection unchecked
                SupportNetworkClient.deliverFaqSearchResult((FaqSearchCallback) callback,
                        (ArrayList<FaqArticle>) result);
                break;
            default:
                SupportNetworkClient.deliverFaqArticle((FaqArticleCallback) callback, (FaqArticle) result);
                break;
        }
    }
}
