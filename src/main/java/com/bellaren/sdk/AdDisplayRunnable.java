package com.bellaren.sdk;

/**
 * Runnable that runs one of two AdDisplayActivity tasks, chosen by kind.
 */
public final class AdDisplayRunnable implements Runnable {
    public final int kind;
    public final AdDisplayActivity activity;

    public AdDisplayRunnable(AdDisplayActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 ticks the countdown. Every other value, not only 1, reveals the close button.
        switch (kind) {
            case 0:
                AdDisplayActivity.tickCountdown(activity);
                return;
            default:
                AdDisplayActivity.revealCloseButton(activity);
                return;
        }
    }
}
