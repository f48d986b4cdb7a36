/*
 * Keeps at most one reply-push listener through a WeakReference and hands each push to it on the
 * main thread: dispatchSupportReply posts a SupportTask whose run calls deliverSupportReply.
 */
package com.bellaren.sdk.support;

/** Forwards support-reply pushes to the single, weakly held listener. */
public final class SupportLiveUpdates {

    public interface Listener { void onSupportReplyPush(long ticketId); }

    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private static java.lang.ref.WeakReference<Listener> current;

    private SupportLiveUpdates() {}

    public static synchronized void register(Listener l) {
        // Replaces any earlier listener; null clears it.
        current = l != null ? new java.lang.ref.WeakReference<>(l) : null;
    }

    public static synchronized void unregister(Listener l) {
        // Clears only when l is the registered listener, so a stale unregister leaves a newer one
        // in place.
        if (current != null && current.get() == l) current = null;
    }

    /** Always delivered on the main thread. */
    public static void dispatchSupportReply(final long ticketId) {
        MAIN.post(new SupportTask(0, ticketId));
    }

    public static void deliverSupportReply(long ticketId) {
        Listener l;
        // Only the read is locked; the callback runs outside the lock, and a collected listener
        // drops the push.
        synchronized (SupportLiveUpdates.class) {
            l = current != null ? current.get() : null;
        }
        if (l != null) l.onSupportReplyPush(ticketId);
    }
}
