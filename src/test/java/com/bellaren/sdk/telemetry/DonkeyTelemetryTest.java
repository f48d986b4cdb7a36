/*
 * Drives DonkeyTelemetry from before configure through flush to a local TelemetryCollector and
 * checks each stream's envelopes. setUp starts the collector, turns off WorkManager delays and
 * clears the facade's static fields by reflection; tearDown restores delays and stops the
 * collector. Delivery happens on real background threads, so await polls wall-clock time rather
 * than idling the looper. The test ends by waiting for WorkManager to go idle and checking that
 * every delivered batch is gone from the spool.
 */
package com.bellaren.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.TelemetryCollector;

/** DonkeyTelemetry from configure to the collector: events, ads, client log, UI trail, network watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DonkeyTelemetryTest {

    private TelemetryCollector collector;

    @Before
    public void setUp() throws Exception {
        collector = TelemetryCollector.start();
        // With delays off, scheduled upload work runs at once instead of after its back-off.
        WorkManager.setDelaysEnabled(false);
        // A fresh process: the facade's static state may hold an earlier test's application.
        setStatic("appContext", null);
        setStatic("uiTrail", null);
        setStatic("uiUid", null);
        // Reset along with the other fields; the network check after configure starts from this
        // value.
        setStatic("lastNetworkHandle", Long.MIN_VALUE);
    }

    @After
    public void tearDown() {
        WorkManager.setDelaysEnabled(true);
        collector.stop();
    }

    /**
     * The field names must match DonkeyTelemetry's private statics, or NoSuchFieldException fails
     * setUp.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = DonkeyTelemetry.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * 15-second deadline with 50 ms polls; the assert fires on the first poll past the deadline.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Looks through every event the collector has parsed, across all envelopes.
     */
    private boolean hasEvent(String name) {
        for (JsonObject e : collector.events()) {
            if (name.equals(e.get("event").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void callsAfterConfigureReachTheCollectorAfterFlush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A normal permission the manifest asks for; Robolectric grants none by itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Before configure every call is ignored.
        DonkeyTelemetry.logEvent("too_early", new JSONObject());
        DonkeyTelemetry.setUiSampleRate(1.0);
        // Before configure the UI trail is "pending" even after a sample rate is set.
        assertEquals("pending", DonkeyTelemetry.getUiTrailState());
        // The user id is the exception: it waits in memory and configure stores it.
        DonkeyTelemetry.setUserId("u42");

        DonkeyTelemetry.configure(app, "testapp");
        DonkeyTelemetry.setBaseUrl(collector.baseUrl());
        DonkeyTelemetry.setBuild(7);
        DonkeyTelemetry.setEnvelopeExtra("channel", "beta");
        DonkeyTelemetry.setUiSampleRate(1.0);
        // A rate of 1.0 after configure turns recording on, which is why the screen and tap below
        // are sent.
        assertTrue(DonkeyTelemetry.isUiTrailRecording());

        DonkeyTelemetry.logEvent("level_start", new JSONObject().put("level", 3));
        DonkeyTelemetry.logEvent("level_end", new JSONObject().put("level", 3));
        DonkeyTelemetry.logAdImpression(1500L, "EUR", 2, "unit-1", "net");
        DonkeyTelemetry.clientLog("game", "hello log");
        DonkeyTelemetry.trackScreen("home");
        DonkeyTelemetry.trackTap("home", "play");
        // Starts sending what was recorded; the awaits below wait for each stream to arrive.
        DonkeyTelemetry.flush();

        await(() -> hasEvent("level_start") && hasEvent("level_end")
                && !collector.envelopes("/logAds").isEmpty()
                && !collector.envelopes("/logClient").isEmpty()
                && !collector.envelopes("/logUi").isEmpty());
        // The automatic network check (3 s after configure) reports the network as an event.
        await(() -> hasEvent("bellaren_network"));
        // An event logged before configure never reaches the collector.
        assertFalse(hasEvent("too_early"));

        JsonObject events = collector.envelopes("/logEvent").get(0);
        assertEquals("testapp", events.get("app").getAsString());
        assertEquals("u42", events.get("uid").getAsString());
        // build is sent as the string "7" although it was set as a number.
        assertEquals("7", events.get("build").getAsString());
        assertEquals("beta", events.get("channel").getAsString());
        for (JsonObject e : collector.events()) {
            if ("level_start".equals(e.get("event").getAsString())) {
                assertEquals(3, e.getAsJsonObject("details").get("level").getAsInt());
                // Each event carries the current log session id.
                assertEquals(DonkeyTelemetry.getLogSession(), e.get("logsession").getAsString());
            }
        }
        JsonObject ad = collector.envelopes("/logAds").get(0).getAsJsonArray("ads").get(0).getAsJsonObject();
        // Ad value arrives unchanged in micros with its currency.
        assertEquals(1500L, ad.get("valuemicros").getAsLong());
        assertEquals("EUR", ad.get("currency").getAsString());
        String log = collector.envelopes("/logClient").get(0).get("log").getAsString();
        assertTrue(log, log.contains("- game ") && log.contains("hello log"));
        JsonObject ui = collector.envelopes("/logUi").get(0);
        assertEquals(1.0, ui.get("samplerate").getAsDouble(), 0);
        // The screen and the tap each become one action, in call order.
        assertEquals(2, ui.getAsJsonArray("actions").size());
        assertEquals("play", ui.getAsJsonArray("actions").get(1).getAsJsonObject().get("control").getAsString());
        assertEquals("ExampleSdk-Telemetry-Android", collector.userAgents().get(0));

        // Everything delivered was deleted from the spool.
        WorkManager.getInstance(app).awaitIdle(10_000);
        for (String stream : List.of("events", "ads", "clientlog", "ui")) {
            assertTrue(stream, TelemetryStore.listBatches(app, stream).isEmpty());
        }
    }
}
