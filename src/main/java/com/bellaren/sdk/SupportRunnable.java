package com.bellaren.sdk;

/**
 * Runnable that delivers an unread count to a {@link SupportSDK.UnreadCountListener} (kind 0).
 */
public final class SupportRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int count;
    public final Object payload;

    public SupportRunnable(Object target, int count, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.count = count;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 needs a String target and an UnreadCountListener payload. A mismatch fails only
        // when run, with ClassCastException.
        switch (kind) {
            case 0:
                SupportSDK.deliverUnreadCount((String) target, count, (SupportSDK.UnreadCountListener) payload);
                return;
        }
    }
}
