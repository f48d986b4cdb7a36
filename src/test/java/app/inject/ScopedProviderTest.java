package app.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.inject.Provider;
import org.junit.Test;

public class ScopedProviderTest {
    @Test
    public void getCallsTheDelegateOnceAndKeepsItsValue() {
        int[] calls = {0};
        Provider scoped = ScopedProvider.of(() -> {
            calls[0]++;
            return new Object();
        });
        Object first = scoped.get();
        assertSame(first, scoped.get());
        assertEquals(1, calls[0]);
    }

    @Test
    public void aCycleReturningAnotherValueIsRejected() {
        Provider[] self = new Provider[1];
        int[] depth = {0};
        self[0] = ScopedProvider.of(() -> depth[0]++ == 0 ? self[0].get() + "outer" : "inner");
        try {
            self[0].get();
            fail("a recursive get with another result must throw");
        } catch (IllegalStateException expected) {
            assertEquals(true, expected.getMessage().contains("circular dependency"));
        }
    }
}
