/*
 * Routes a click to one of nine SupportChatActivity handlers chosen by the kind fixed at
 * construction, so one listener class serves many views; each handler receives the activity and
 * the clicked view.
 */
package com.bellaren.sdk.support.ui;

import android.view.View;

public final class SupportChatClickListener implements View.OnClickListener {

    /**
     * Selects the handler: values 0 to 7 have their own cases, and any other value, not only 8,
     * falls through to the composer attach handler.
     */
    public final int kind;
    public final SupportChatActivity activity;

	public SupportChatClickListener(SupportChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SupportChatActivity.invokeThreadAttachClick(activity, view);
                return;
            case 1:
                SupportChatActivity.invokeClearComposerAttachment(activity, view);
                return;
            case 2:
                SupportChatActivity.invokeClearThreadAttachment(activity, view);
                return;
            case 3:
                SupportChatActivity.invokeBackClick(activity, view);
                return;
            case 4:
                SupportChatActivity.invokeRefreshCurrentView(activity, view);
                return;
            case 5:
                SupportChatActivity.invokeNewRequestClick(activity, view);
                return;
            case 6:
                SupportChatActivity.invokeSendNewTicket(activity, view);
                return;
            case 7:
                SupportChatActivity.invokeSendFollowUpMessage(activity, view);
                return;
            // Also catches out-of-range kinds such as -1 or 12, so a wrong kind acts as the
            // composer attach click.
            default:
                SupportChatActivity.invokeComposerAttachClick(activity, view);
        }
    }
}
