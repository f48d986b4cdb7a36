/*
 * Drives one NetworkWatch through a scripted run of observe calls and checks which calls return a
 * JSON report and which return null. The first test follows a start report, a repeat with nothing
 * changed, an offline spell that is tracked but not reported, the reconnect that names it, and a
 * user request armed by userChanged. The second counts reports over 70 alternating changes and
 * checks the static helpers that normalise wifi identifiers and Android SSID strings.
 */
package com.bellaren.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** When the network watch reports: start once, then changes, user requests, never "none"; at most 60. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkWatchTest {

    @Test
    public void reportsStartThenOnlyChangesAndUserRequests() throws Exception {
        NetworkWatch watch = new NetworkWatch();
        // A user change before start is not queued: start goes out anyway.
        assertFalse(watch.userChanged());
        JSONObject start = watch.observe("wifi", false, "w1", "s1", "start", false);
        assertEquals("start", start.getString("reason"));
        assertFalse(start.has("prev"));
        assertEquals("w1", start.getString("wifi"));
        // This call passes the same network and identifiers as the start report, so a foreground
        // observation with nothing changed is expected to report nothing.
        assertNull(watch.observe("wifi", false, "w1", "s1", "foreground", false));

        // Offline is tracked but not reported; the reconnect names it as prev.
        assertNull(watch.observe("none", false, null, null, "change", true));
        JSONObject back = watch.observe("mobile", true, null, null, "foreground", false);
        assertEquals("foreground", back.getString("reason"));
        assertEquals("none", back.getString("prev"));
        // The second argument of observe is what comes back under "vpn".
        assertTrue(back.getBoolean("vpn"));

        // After the reconnect, userChanged returns true, unlike the call made before start. The
        // next "user" observation then reports, and a second identical one gives null.
        assertTrue(watch.userChanged());
        assertEquals("user", watch.observe("mobile", true, null, null, "user", false).getString("reason"));
        assertNull(watch.observe("mobile", true, null, null, "user", false));
    }

    @Test
    public void stopsAtSixtyEventsAndHashesWifiIds() {
        NetworkWatch watch = new NetworkWatch();
        int sent = 0;
        // There are 70 observations and each one switches between wifi and mobile, so every one is
        // a change; only the per-process cap can hold reports back.
        for (int i = 0; i < 70; i++) {
            if (watch.observe(i % 2 == 0 ? "wifi" : "mobile", false, null, null, "change", false) != null) sent++;
        }
        assertEquals(NetworkWatch.MAX_EVENTS_PER_PROCESS, sent);

        // Separators, letter case and missing leading zeros are expected not to change the id:
        // both spellings give the same 16-character value.
        assertEquals(NetworkWatch.wifiId("0a:0b:0c:d4:05:6f"), NetworkWatch.wifiId("A-B-0c-D4-5-6F"));
        assertEquals(16, NetworkWatch.wifiId("A-B-0c-D4-5-6F").length());
        assertNull(NetworkWatch.wifiId("02:00:00:00:00:00"));
        assertEquals("Home", NetworkWatch.cleanAndroidSsid("\"Home\""));
        assertNull(NetworkWatch.cleanAndroidSsid("<unknown ssid>"));
    }
}
