/*
 * Runs TelemetryUploadWorker.doWork synchronously against a local TelemetryCollector.
 * Configuration is written straight into the DonkeyTelemetry preferences, and batches are sealed
 * through TelemetryStore. Each test starts a fresh collector and stops it afterwards. The asserts
 * compare the worker's Result with the batches left on disk and what the collector received,
 * covering a corrupt batch, a 503 reply, a missing app name and UI sampling.
 */
package com.bellaren.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.TelemetryCollector;

/** The upload rules: corrupt batches, failed deliveries, an unconfigured app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryUploadWorkerTest {

    private Application app;
    private TelemetryCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = TelemetryCollector.start();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(DonkeyTelemetry.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Seals the given lines as one batch of the stream with session "sess1", then pauses 2 ms, as
     * TelemetryStoreTest does between rotations.
     */
    private void batch(String stream, String... lines) throws InterruptedException {
        TelemetryStore store = new TelemetryStore(app, stream);
        for (String line : lines) store.append(line);
        assertTrue(store.rotate(0, "sess1"));
        Thread.sleep(2);
    }

    private ListenableWorker.Result upload(String stream) {
        // The worker reads which stream to upload from the "stream" input key; no other input is
        // given.
        Data input = new Data(Collections.singletonMap("stream", stream));
        return new TelemetryUploadWorker(app, new WorkerParameters(UUID.randomUUID(), input,
                Collections.<String>emptySet(), 0)).doWork();
    }

    @Test
    public void corruptBatchIsDroppedAndFailedDeliveryIsRetried() throws Exception {
        // Both "app" and "baseUrl" are set here, whereas the second test leaves "app" out.
        prefs().edit().putString("app", "testapp").putString("baseUrl", collector.baseUrl()).commit();
        // The second line is not JSON, which makes this whole batch corrupt: event a never reaches
        // the collector even though its own line is valid.
        batch("events", "{\"event\":\"a\",\"time\":1}", "not json");
        batch("events", "{\"event\":\"b\",\"time\":2}");
        batch("events", "{\"event\":\"c\",\"time\":3}");

        // Only the next delivery is answered with 503.
        collector.failNext(503, 1);
        // The corrupt batch goes; the next one fails and stops the run.
        assertTrue(upload("events") instanceof ListenableWorker.Result.Retry);
        // Two batches remain, b and c: the corrupt one was deleted and the failed b batch was kept
        // for the retry.
        assertEquals(2, TelemetryStore.listBatches(app, "events").size());
        assertTrue(collector.events().isEmpty());

        // The retry sends the kept batch and the one after it.
        assertTrue(upload("events") instanceof ListenableWorker.Result.Success);
        assertTrue(TelemetryStore.listBatches(app, "events").isEmpty());
        assertEquals(2, collector.events().size());
        // Events arrive in batch order, b before c.
        assertEquals("b", collector.events().get(0).get("event").getAsString());
        // The batch's own session goes out, not the stored one.
        assertEquals("sess1", collector.envelopes("/logEvent").get(0).get("logsession").getAsString());
    }

    @Test
    public void uploadBeforeConfigureFailsAndKeepsTheBatch() throws Exception {
        prefs().edit().putString("baseUrl", collector.baseUrl()).commit();
        batch("ads", "{\"valuemicros\":1}");
        // Without an "app" preference the worker returns Failure rather than Retry, leaves the
        // batch on disk and sends nothing.
        assertTrue(upload("ads") instanceof ListenableWorker.Result.Failure);
        assertEquals(1, TelemetryStore.listBatches(app, "ads").size());
        assertTrue(collector.envelopes("/logAds").isEmpty());
    }

    @Test
    public void uiBatchIsNotSentOnceSampledOut() throws Exception {
        // The sample rate is stored as the string "0.0", together with uid u1.
        prefs().edit().putString("app", "testapp").putString("baseUrl", collector.baseUrl())
                .putString("uid", "u1").putString(DonkeyTelemetry.PREF_UI_SAMPLE_RATE, "0.0").commit();
        batch("ui", "{\"seq\":1,\"t\":1,\"prev\":0,\"type\":\"tap\"}");
        assertTrue(upload("ui") instanceof ListenableWorker.Result.Success);
        // A sampled-out upload still reports Success but sends nothing; the next block shows the
        // batch was kept.
        assertTrue(collector.envelopes("/logUi").isEmpty());

        // Sampled in again: the kept batch goes out, one holding only a seal and a torn line is
        // deleted unsent.
        prefs().edit().putString(DonkeyTelemetry.PREF_UI_SAMPLE_RATE, "1.0").commit();
        // This batch holds the seal meta line and a line cut off mid-object, and neither counts as
        // an action.
        batch("ui", UiTrail.sealMetaLine(1.0), "{\"seq\":2");
        assertTrue(upload("ui") instanceof ListenableWorker.Result.Success);
        assertEquals(1, collector.envelopes("/logUi").size());
        // The one action sent is the seq 1 tap from the batch kept earlier.
        assertEquals(1, collector.envelopes("/logUi").get(0).getAsJsonArray("actions").size());
        // Both ui batches are gone after this upload: the one that was sent and the seal-only one
        // that was not.
        assertTrue(TelemetryStore.listBatches(app, "ui").isEmpty());
    }
}
