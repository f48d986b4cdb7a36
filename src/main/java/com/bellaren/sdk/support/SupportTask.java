package com.bellaren.sdk.support;

/**
 * Action 0 delivers a support-reply push.
 */
public final class SupportTask implements Runnable {
    /**
     * 0 delivers a reply push.
     */
    public final int action;
    /**
     * For action 0 the ticket id.
     */
    public final long value;

    public SupportTask(int action, long value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Delivered on whatever thread runs this task; there is no hop to the main thread
                // here.
                SupportLiveUpdates.deliverSupportReply(value);
                return;
        }
    }
}
