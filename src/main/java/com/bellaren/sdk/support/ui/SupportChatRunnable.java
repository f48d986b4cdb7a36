/*
 * Calls one of two SupportChatActivity hooks with the stored activity: kind 0 invokes the poll
 * tick, and any other kind the scroll to the bottom of the messages.
 */
package com.bellaren.sdk.support.ui;

public final class SupportChatRunnable implements Runnable {

    public final int kind;
    public final SupportChatActivity activity;

	public SupportChatRunnable(SupportChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SupportChatActivity.invokePollTick(activity);
                return;
            default:
                SupportChatActivity.invokeScrollMessagesToBottom(activity);
        }
    }
}
