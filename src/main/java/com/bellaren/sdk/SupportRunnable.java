package com.bellaren.sdk;

import java.io.Serializable;

import support.SupportNotifier;

/**
 * Runnable that either delivers an unread count to a {@link SupportSDK.UnreadCountListener}
 * or forwards a value to a {@link SupportNotifier}, chosen by kind.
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
        // Kind 0 needs a String target and an UnreadCountListener payload. Any other kind needs a
        // SupportNotifier target and a Serializable payload. A mismatch fails only when run, with
        // ClassCastException.
        switch (kind) {
            case 0:
                SupportSDK.deliverUnreadCount((String) target, count, (SupportSDK.UnreadCountListener) payload);
                return;
            default:
                ((SupportNotifier) target).receiver.onUpdate(count, (Serializable) payload);
                return;
        }
    }
}
