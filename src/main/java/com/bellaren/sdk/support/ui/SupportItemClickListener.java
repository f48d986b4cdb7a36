/*
 * Row click listener shared by the chat and FAQ screens, where kind picks both the handler and the
 * casts applied to the stored activity and item.
 */
package com.bellaren.sdk.support.ui;

import android.view.View;

import com.bellaren.sdk.support.model.FaqArticle;
import com.bellaren.sdk.support.model.SupportTicket;

public final class SupportItemClickListener implements View.OnClickListener {

    public final int kind;
    /**
     * Typed as a plain Activity so one class serves both screens; the casts in onClick must match
     * the kind.
     */
    public final android.app.Activity activity;
    public final Object item;

	public SupportItemClickListener(android.app.Activity activity, Object item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SupportChatActivity.invokeOpenTicketRow((SupportChatActivity) activity, (SupportTicket) item, view);
                return;
            // Nonzero kinds need a SupportFAQActivity and a FaqArticle; a SupportChatActivity or
            // SupportTicket here throws ClassCastException.
            default:
                SupportFAQActivity.onArticleRowClick((SupportFAQActivity) activity, (FaqArticle) item, view);
        }
    }
}
