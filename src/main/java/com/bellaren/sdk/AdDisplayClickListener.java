package com.bellaren.sdk;

import android.view.View;

/**
 * Click listener that forwards clicks to one of two AdDisplayActivity handlers, chosen by kind.
 */
public final class AdDisplayClickListener implements View.OnClickListener {
    public final int kind;
    public final AdDisplayActivity activity;

    public AdDisplayClickListener(AdDisplayActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 forwards to the ad-click handler and any other value to the close handler. The
        // clicked view is passed through unchanged.
        switch (kind) {
            case 0:
                AdDisplayActivity.onAdClicked(activity, view);
                return;
            default:
                AdDisplayActivity.onCloseClicked(activity, view);
                return;
        }
    }
}
