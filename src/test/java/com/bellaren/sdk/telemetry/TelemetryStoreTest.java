/*
 * Exercises TelemetryStore, which buffers appended lines for one stream and seals them into batch
 * files on rotate. The tests check buffered line and byte counts, batch contents and their order
 * from listBatches, and the session tag read back by sessionOfBatch. They also cover the byte cap
 * applied at rotation, that purge leaves other streams alone, and that a new store for a stream
 * takes over lines an earlier store left unrotated.
 */
package com.bellaren.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The telemetry spool: rotation into batches, the spool cap, a run's leftover file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryStoreTest {

    private static String line(char c) {
        StringBuilder sb = new StringBuilder();
        // Builds 39 characters; the asserts count each appended line as 40 buffered bytes, so two
        // lines give 80.
        for (int i = 0; i < 39; i++) sb.append(c);
        return sb.toString();
    }

    @Test
    public void rotationKeepsLinesAndSessionAndCapDropsOldestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelemetryStore store = new TelemetryStore(app, "events");
        // Nothing buffered: nothing to rotate.
        assertFalse(store.rotate(0, "s1"));

        store.append(line('a'));
        store.append(line('b'));
        assertEquals(2, store.bufferedLines());
        assertEquals(80, store.bufferedBytes());
        // The session "ab-12_cd" is expected back as "ab12cd", with the dash and underscore
        // dropped; a null session is read back as null.
        assertTrue(store.rotate(0, "ab-12_cd"));
        assertEquals(0, store.bufferedLines());
        List<File> batches = TelemetryStore.listBatches(app, "events");
        assertEquals(1, batches.size());
        assertEquals("ab12cd", TelemetryStore.sessionOfBatch(batches.get(0)));
        assertEquals(List.of(line('a'), line('b')), TelemetryStore.readLines(batches.get(0)));

        // Two more batches of 40 and 80 bytes under a cap of 130: the oldest (80) goes.
        Thread.sleep(2);
        store.append(line('c'));
        assertTrue(store.rotate(0, null));
        // The asserts below rely on listBatches returning batches oldest first, with the 2 ms
        // pauses falling between rotations.
        Thread.sleep(2);
        store.append(line('d'));
        store.append(line('e'));
        // Worked cap: the spool holds 80 bytes (a, b), 40 (c) and 80 (d, e), 200 in all, which is
        // over 130. Dropping the oldest 80 leaves 120, which fits, so the c batch and the d-e
        // batch stay.
        assertTrue(store.rotate(130, null));
        batches = TelemetryStore.listBatches(app, "events");
        assertEquals(2, batches.size());
        assertNull(TelemetryStore.sessionOfBatch(batches.get(0)));
        assertEquals(List.of(line('c')), TelemetryStore.readLines(batches.get(0)));
        assertEquals(List.of(line('d'), line('e')), TelemetryStore.readLines(batches.get(1)));

        // A batch larger than the cap by itself is dropped too.
        store.append(line('f'));
        // With a cap of 10, the spool of 40 + 80 + 40 bytes cannot fit even after dropping older
        // batches, and the new 40-byte batch is over the cap by itself, so all three go.
        assertTrue(store.rotate(10, null));
        assertTrue(TelemetryStore.listBatches(app, "events").isEmpty());

        // Another stream's batches are not touched by a purge.
        TelemetryStore ui = new TelemetryStore(app, "ui");
        ui.append(line('u'));
        ui.rotate(0, null);
        store.append(line('g'));
        // Purge clears this store's buffered line g and its own batches; the ui batch sealed just
        // before must survive.
        store.purge();
        assertEquals(0, store.bufferedLines());
        assertEquals(1, TelemetryStore.listBatches(app, "ui").size());
    }

    @Test
    public void leftoverCurrentFileOfEarlierRunIsSealedByTheNextStore() {
        Application app = RuntimeEnvironment.getApplication();
        TelemetryStore first = new TelemetryStore(app, "client");
        // The line is appended but never rotated, so it is still buffered for "client" when the
        // second store opens the same stream.
        first.append(line('x'));
        TelemetryStore next = new TelemetryStore(app, "client");
        assertEquals(40, next.bufferedBytes());
        assertTrue(next.bufferedLines() > 0);
        // Rotating through the new store seals the earlier store's line into a batch, just as it
        // would its own.
        assertTrue(next.rotate(0, "old"));
        List<File> batches = TelemetryStore.listBatches(app, "client");
        assertEquals(List.of(line('x')), TelemetryStore.readLines(batches.get(0)));
    }
}
