/*
 * Passes a fixed string and the clicked view to a SupportChatActivity attachment opener, using the
 * chip handler for kind 0 and the image handler for any other kind.
 */
package com.bellaren.sdk.support.ui;

import android.view.View;

public final class SupportChatTextClickListener implements View.OnClickListener {

    public final int kind;
    public final SupportChatActivity activity;
    /**
     * Set at construction and handed unchanged to whichever handler runs.
     */
    public final String text;

	public SupportChatTextClickListener(SupportChatActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SupportChatActivity.invokeOpenAttachmentFromChip(activity, text, view);
                return;
            default:
                SupportChatActivity.invokeOpenAttachmentFromImage(activity, text, view);
        }
    }
}
