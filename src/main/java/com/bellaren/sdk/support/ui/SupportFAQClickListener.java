/*
 * Forwards the clicked view to SupportFAQActivity.onBackClick when kind is 0 and to onChatClick
 * for every other kind.
 */
package com.bellaren.sdk.support.ui;

import android.view.View;

public final class SupportFAQClickListener implements View.OnClickListener {

    public final int kind;
    public final SupportFAQActivity activity;

	public SupportFAQClickListener(SupportFAQActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SupportFAQActivity.onBackClick(activity, view);
                return;
            default:
                SupportFAQActivity.onChatClick(activity, view);
        }
    }
}
