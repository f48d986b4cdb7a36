/*
 * Drives UiTrail with a ListSink that records written lines and counts purges. From the app name,
 * the uid and the rate, a trail decides whether its actions are written (IN), dropped with a purge
 * (OUT) or held (PENDING). uidWithBucket tries uids "u0", "u1" and so on until one's bucket falls
 * on the wanted side of 0.5, so each test knows where a rate of 0.5 puts it. The tests cover
 * flushing held actions once sampled in, purging once sampled out, the cap on held actions, and
 * the static helpers clampRate, decide and normalizeUid.
 */
package com.bellaren.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** UI trail sampling: in, out, pending while the rate or the uid is unknown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UiTrailTest {

    private static final class ListSink implements UiTrail.Sink {
        final List<String> lines = new ArrayList<>();
        int purges;

        @Override public void write(String line) { lines.add(line); }

        /**
         * Purge empties the recorded lines as well as counting, so an empty list after a purge
         * means nothing was written since.
         */
        @Override public void purge() { purges++; lines.clear(); }
    }

    /** A uid whose bucket for app "app" lies on the wanted side of 0.5. */
    private static String uidWithBucket(boolean below) {
        for (int i = 0; ; i++) {
            String uid = "u" + i;
            if ((UiTrail.bucket("app", uid) < 0.5) == below) return uid;
        }
    }

    @Test
    public void pendingActionsAreWrittenOnceSampledIn() throws Exception {
        ListSink sink = new ListSink();
        // The trail gets no rate and the uid "0", which normalizeUid turns into null (see the last
        // test), so it starts PENDING.
        UiTrail trail = new UiTrail("app", sink, new AtomicInteger(), null, "0");
        trail.record(null, 1000, "tap", "home", "play", "{\"x\":1}");
        trail.record(null, 1500, "screen", "shop", null, null);
        assertEquals(UiTrail.PENDING, trail.state());
        assertEquals(2, trail.pendingCount());
        assertTrue(sink.lines.isEmpty());

        String in = uidWithBucket(true);
        // The rate is set first and the uid second; only once both are known does the state leave
        // PENDING.
        trail.setRate(0.5);
        trail.setUid(in);
        assertEquals(UiTrail.IN, trail.state());
        trail.record(null, 1700, "tap", "shop", "buy", null);
        // Both held actions and the new one are now in the sink, in the order they were recorded.
        assertEquals(3, sink.lines.size());
        JSONObject first = new JSONObject(sink.lines.get(0));
        assertEquals(in, first.getString("uid"));
        // With a fresh AtomicInteger the first line carries seq 1, and prev is 0 for the first
        // action.
        assertEquals(1, first.getInt("seq"));
        assertEquals(0, first.getLong("prev"));
        assertEquals(1, first.getJSONObject("props").getInt("x"));
        JSONObject third = new JSONObject(sink.lines.get(2));
        assertEquals(3, third.getInt("seq"));
        // prev is the time since the previous action: 1700 - 1500 = 200.
        assertEquals(200, third.getLong("prev"));
    }

    @Test
    public void samplingOutPurgesAndDropsActions() {
        ListSink sink = new ListSink();
        String out = uidWithBucket(false);
        // A rate of 1.0 lets even this out-side uid in, so the trail starts IN and its first tap
        // is written.
        UiTrail trail = new UiTrail("app", sink, new AtomicInteger(), 1.0, out);
        trail.record(null, 1000, "tap", "home", null, null);
        assertEquals(1, sink.lines.size());

        trail.setRate(0.5);
        assertEquals(UiTrail.OUT, trail.state());
        // At rate 0.5 this uid's bucket is at or above the rate. By the time this tap is recorded
        // the sink has been purged once, and the tap itself is not written.
        trail.record(null, 2000, "tap", "home", null, null);
        assertEquals(1, sink.purges);
        assertTrue(sink.lines.isEmpty());
        // Staying out asks for no further purge.
        trail.setRate(0.4);
        // reconcile returns false when the decision does not change: out at 0.5 stays out at 0.4.
        assertTrue(!trail.reconcile());
        assertEquals(1, sink.purges);
    }

    @Test
    public void pendingBufferKeepsTheNewest200AndRatesClamp() {
        ListSink sink = new ListSink();
        UiTrail trail = new UiTrail("app", sink, new AtomicInteger(), 2.0, null);
        // A rate of 2.0 is clamped to 1.0.
        assertEquals(Double.valueOf(1.0), trail.rate());
        for (int i = 0; i < 205; i++) trail.record(null, 1000 + i, "tap", null, null, null);
        assertEquals(UiTrail.PENDING_MAX, trail.pendingCount());
        trail.setUid("someone");
        trail.reconcile();
        assertEquals(UiTrail.PENDING_MAX, sink.lines.size());
        // The 205 actions got seq 1 to 205. Keeping the newest 200 drops seq 1 to 5, so the first
        // flushed line carries seq 6.
        assertTrue(sink.lines.get(0).contains("\"seq\":6"));
        assertEquals(0.0, UiTrail.clampRate(Double.NaN), 0);
        assertEquals(UiTrail.OUT, UiTrail.decide("app", "x", -1.0));
        assertNull(UiTrail.normalizeUid("0"));
    }
}
