/*
 * Gives each test a fresh local support server, an initialized SupportSDK pointed at it, and a way
 * to wait for asynchronous results. start clears the SDK's static fields by reflection, starts the
 * server, sets the base URL, initializes with client token "test-app" and may identify a user;
 * stop clears the base URL, stops the server and clears the fields again. await pumps the main
 * looper while polling, which is how the callbacks the tests wait for get delivered.
 */
package com.bellaren.sdk.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.networking.SupportNetworkClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import servers.SupportServer;

/** Starts the local support server and a fresh SupportSDK pointed at it. */
final class SupportTestEnv {

    /**
     * Tests read the requests this server recorded.
     */
    final SupportServer server;
    final Application app;

    private SupportTestEnv(SupportServer server) {
        this.server = server;
        // The application Robolectric provides for the test.
        this.app = RuntimeEnvironment.getApplication();
    }

    /** SDK state is static: it is cleared before and after each test, so every test starts uninitialized. */
    static SupportTestEnv start(String userId) throws Exception {
        resetSdk();
        SupportTestEnv env = new SupportTestEnv(SupportServer.start());
        SupportSDK.setBaseUrl(env.server.baseUrl());
        SupportSDK.initialize(env.app, "test-app");
        if (userId != null) SupportSDK.setUserId(userId);
        return env;
    }

    /**
     * Nulls the listed static fields and zeroes lastUnreadCount, so values such as
     * registeredPushUser cannot carry a previous test's registration over. getDeclaredField throws
     * if a field is renamed, which makes start fail.
     */
    private static void resetSdk() throws Exception {
        for (String name : new String[] {"appContext", "client", "listener", "userId", "userName", "pushToken",
                "registeredPushUser", "registeredPushToken"}) {
            Field f = SupportSDK.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field unread = SupportSDK.class.getDeclaredField("lastUnreadCount");
        unread.setAccessible(true);
        unread.setInt(null, 0);
        SupportLocalizationManager.resetToDefault();
    }

    void stop() throws Exception {
        // The base URL is cleared before the server stops.
        SupportSDK.setBaseUrl(null);
        server.stop();
        resetSdk();
    }

    SupportNetworkClient client() {
        return SupportSDK.getNetworkClient();
    }

    /** Runs the main looper until the condition holds (background requests post their answers there). */
    static void await(BooleanSupplier condition) {
        // A 15 s wall-clock limit. Each round idles the looper, checks the condition, then sleeps
        // 10 ms so background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates a ticket for the user through the SDK's client; returns its id. */
    long createTicket(String userId, String message) {
        // The wait treats 0 as no answer yet, and an error fails the test at once.
        final long[] id = {0};
        client().createTicket(userId, null, message, "en", null, null, null,
                new SupportNetworkClient.TicketCreateCallback() {
                    @Override public void onSuccess(long ticketId) { id[0] = ticketId; }
                    @Override public void onError(SupportError error) { fail(error.toString()); }
                });
        await(() -> id[0] != 0);
        return id[0];
    }
}
