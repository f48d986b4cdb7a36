// Stand-in for the Singular SDK's session manager: tracks whether the app is in the foreground
// and when the current session started.
package com.singular.sdk.internal;

public class SessionManager {
    public long sessionStart = -1;
    public long lastBackground = -1;
    public boolean foreground;

    public synchronized void onEnterForeground(long now) {
        // A session lasts until the app has stayed in the background for a minute.
        if (sessionStart < 0 || (lastBackground >= 0 && now - lastBackground > 60_000L)) {
            sessionStart = now;
        }
        foreground = true;
    }

    public synchronized void onExitForeground(long now) {
        foreground = false;
        lastBackground = now;
    }
}
