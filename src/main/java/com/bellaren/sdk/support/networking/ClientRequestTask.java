/*
 * Packages a SupportNetworkClient request and its arguments as a Runnable, so the request can be
 * scheduled as a task and later carried out through one of the client's static run methods. The
 * stored number picks which request runs and which callback interface the callback is cast to.
 */
package com.bellaren.sdk.support.networking;

import com.bellaren.sdk.support.networking.SupportNetworkClient.FaqArticleCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.SimpleCallback;
import com.bellaren.sdk.support.networking.SupportNetworkClient.TicketCallback;

public final class ClientRequestTask implements Runnable {

    public final int taskType;
    public final SupportNetworkClient client;
    public final long id;
    public final String text;
    public final Object callback;

    /**
     * Shortcut for an FAQ article request. Its parameter order is id then text, the reverse of the
     * general constructor below.
     */
    public ClientRequestTask(SupportNetworkClient client, long id, String text,
                             FaqArticleCallback callback) {
        taskType = 0;
        this.client = client;
        this.id = id;
        this.text = text;
        this.callback = callback;
    }

    /**
     * taskType 0 means FAQ article, 1 mark read, and any other value get ticket. The callback must
     * implement the interface for that type, or run throws ClassCastException.
     */
    public ClientRequestTask(SupportNetworkClient client, String text, long id,
                             Object callback, int taskType) {
        this.taskType = taskType;
        this.client = client;
        this.text = text;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                SupportNetworkClient.runFaqArticle(client, id, text, (FaqArticleCallback) callback);
                break;
            case 1:
                SupportNetworkClient.runMarkRead(client, text, id, (SimpleCallback) callback);
                break;
            default:
                SupportNetworkClient.runGetTicket(client, text, id, (TicketCallback) callback);
                break;
        }
    }
}
