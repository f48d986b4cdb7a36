/*
 * Checks how PushPermissionState hands permission values to its callback. Values given before
 * nativeReady are held, and only the last one is sent then. A value equal to the last one sent is
 * dropped. A value given from inside the callback is sent after that delivery returns.
 */
package com.galmemex.dcnative;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PushPermissionStateTest {

    @Test
    public void holdsTheLatestValueUntilNativeIsReadyThenSendsOnlyChanges() {
        List<Boolean> sent = new ArrayList<>();
        PushPermissionState state = new PushPermissionState(sent::add);

        state.update(true);
        state.update(false);
        assertEquals(Arrays.asList(), sent);

        state.nativeReady();
        // Of the held true and false, only the later false goes out.
        assertEquals(Arrays.asList(false), sent);

        state.update(false);
        state.nativeReady();
        state.update(true);
        // The repeated false and the second nativeReady add nothing, so only the change to true
        // follows.
        assertEquals(Arrays.asList(false, true), sent);
    }

    @Test
    public void anUpdateMadeWhileDeliveringIsSentAfterwardsWithoutNesting() {
        List<String> events = new ArrayList<>();
        PushPermissionState[] holder = new PushPermissionState[1];
        holder[0] = new PushPermissionState(granted -> {
            events.add("begin " + granted);
            // This nested update must not start a second delivery inside the running one.
            if (granted) holder[0].update(false);
            events.add("end " + granted);
        });

        holder[0].nativeReady();
        holder[0].update(true);

        assertEquals(Arrays.asList("begin true", "end true", "begin false", "end false"), events);
    }
}
