/*
 * Holds the latest push-permission value and hands it to a receiver only after nativeReady has
 * been called, skipping any value equal to the last one delivered. State is kept only in plain
 * fields, with no locking.
 */
package com.galmemex.dcnative;

final class PushPermissionState {

    public interface Receiver {
        void deliver(boolean granted);
    }

    private final Receiver receiver;
    private Boolean desired;
    private Boolean delivered;
    private boolean ready;
    private boolean delivering;

    public PushPermissionState(Receiver receiver) {
        this.receiver = receiver;
    }

    public void nativeReady() {
        ready = true;
        flush();
    }

    public void update(boolean granted) {
        desired = granted;
        flush();
    }

    private void flush() {
        if (!ready || delivering) {
            return;
        }
        delivering = true;
        try {
            // Re-entrant calls to update from inside deliver return early because of the
            // delivering flag, so this loop then sends the newer value. For example, update(true)
            // before nativeReady sends nothing, nativeReady then sends true once, and a repeated
            // update(true) sends nothing.
            while (desired != null && !desired.equals(delivered)) {
                boolean toDeliver = desired.booleanValue();
                receiver.deliver(toDeliver);
                delivered = toDeliver;
            }
        } finally {
            delivering = false;
        }
    }
}
