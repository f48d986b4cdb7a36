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
        // Kind 0 runs the display task. Every other value, not only 1, runs the close task.
        switch (kind) {
            case 0:
                AdDisplayActivity.runDisplayTask(activity);
                return;
            default:
                AdDisplayActivity.runCloseTask(activity);
                return;
        }
    }
}
