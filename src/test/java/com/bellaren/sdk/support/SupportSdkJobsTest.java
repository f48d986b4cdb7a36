/*
 * Exercises SupportSDK's static entry points the way a game calls them, against the local server,
 * with no user identified at start. It covers push-token registration across a user change, unread
 * counts for the listener and for direct callbacks, push payload handling, rating events and
 * request logging. Each test identifies a user itself, waits on the main looper for the background
 * work, and then reads what the server recorded.
 */
package com.bellaren.sdk.support;

import static com.bellaren.sdk.support.SupportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.networking.SupportNetworkClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK's entry points as the game reaches them (DCDonkeySupport), against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportSdkJobsTest {

    private SupportTestEnv env;

    @Before
    public void setUp() throws Exception {
        // Null: no user is set, so each test decides when identification happens.
        env = SupportTestEnv.start(null);
    }

    @After
    public void tearDown() throws Exception {
        env.stop();
    }

    @Test
    public void identifyingTheUserRegistersThePushTokenOnceAndMovesItOnAUserChange() {
        // The token is given before the user id. The test expects it to be registered for "7" with
        // platform "fcm" and the "test-app" client token passed to initialize.
        SupportSDK.setPushToken("token-1");
        SupportSDK.setUserId("7");
        SupportSDK.setUserName("Ann");
        SupportSDK.setLanguage("de");
        await(() -> env.server.pushTokens("7").contains("token-1"));
        JsonObject register = env.server.requests("register-push").get(0);
        assertEquals("fcm", register.get("pushPlatform").getAsString());
        assertEquals("test-app", register.get("clientToken").getAsString());
        // setLanguage also switches the SDK's localized strings.
        assertEquals("Hilfe", SupportLocalizationManager.localizedString("faq_title"));
        assertEquals("Ann", SupportSDK.getUserName());

        // The host hands the same token over again on every flush: nothing is resent.
        SupportSDK.setPushToken("token-1");
        // Switching to user "8" moves the token: it is unregistered from 7 and registered for 8.
        // That makes two register requests and one unregister in total, so the repeated token-1
        // above sent nothing.
        SupportSDK.setUserId("8");
        await(() -> env.server.pushTokens("8").contains("token-1") && env.server.pushTokens("7").isEmpty());
        assertEquals(2, env.server.requests("register-push").size());
        assertEquals(1, env.server.requests("unregister-push").size());
        assertEquals("8", SupportSDK.getEffectiveUserId());
    }

    @Test
    public void unreadCountReachesTheGameListenerAndStaysAnsweredWhenTheServerFails() {
        SupportSDK.setUserId("7");
        List<Integer> game = new ArrayList<>();
        SupportSDK.setListener(new SupportSdkListener() {
            @Override public void onTicketCreated(long ticketId) { }
            @Override public void onMessageSent(long ticketId) { }
            // Collects every count the listener is given, including those triggered by direct
            // requests.
            @Override public void onUnreadCount(int count) { game.add(count); }
        });
        long ticket = env.createTicket("7", "Where is my reward?");
        env.server.addAgentReply(ticket, "Bo", "It is on its way.");
        env.server.addAgentReply(ticket, "Bo", "Check your inbox.");

        // With a null callback the count reaches only the listener; two agent replies make it 2.
        SupportSDK.requestUnreadCount(null);
        await(() -> game.size() == 1);
        assertEquals(Collections.singletonList(2), game);

        // Both attempts fail with 5xx: the game still gets an answer, the last known count.
        env.server.failNext(503, 2);
        List<Integer> direct = new ArrayList<>();
        SupportSDK.requestUnreadCount(direct::add);
        await(() -> direct.size() == 1);
        // The listener also received the fallback 2, so both the listener and the direct callback
        // see each answer.
        assertEquals(Arrays.asList(2, 2), game);
        assertEquals(Collections.singletonList(2), direct);
    }

    @Test
    public void aSupportPushReloadsItsTicketAndRefreshesTheCount() {
        SupportSDK.setUserId("7");
        long ticket = env.createTicket("7", "Crash on start");
        List<Long> reloaded = new ArrayList<>();
        // Records the ticket ids that pushes ask to reload.
        SupportLiveUpdates.Listener live = reloaded::add;
        SupportLiveUpdates.register(live);

        // addAgentReply returns the push payload for that reply, which is fed to the SDK below.
        String payload = env.server.addAgentReply(ticket, "Bo", "Fixed in 1.2");
        Map<String, String> push = new HashMap<>();
        push.put("message", payload);
        // The SDK claims a support payload and reads its ticket id. Handling it reloads that
        // ticket and refreshes the unread count to 1.
        assertTrue(SupportSDK.handlePushPayload(push));
        assertEquals(ticket, SupportSDK.ticketIdFromPush(push));
        await(() -> !reloaded.isEmpty() && SupportSDK.getLastUnreadCount() == 1);
        assertEquals(Collections.singletonList(ticket), reloaded);

        Map<String, String> game = new HashMap<>();
        // A push of another type is not claimed, and it yields ticket id 0 even though it has a
        // ticketId field.
        game.put("message", "{\"type\":\"gift\",\"ticketId\":5}");
        assertFalse(SupportSDK.handlePushPayload(game));
        assertEquals(0, SupportSDK.ticketIdFromPush(game));
        // register is a static call, so the listener is removed before it can affect other tests.
        SupportLiveUpdates.unregister(live);
    }

    @Test
    public void ratingEventsReachTheServer() {
        SupportSDK.setUserId("7");
        boolean[] done = {false};
        // The comment is padded with spaces and arrives trimmed. The event carries reAsk true and
        // no forced field at all.
        env.client().sendRatingEvent("7", "Ann", "rated", "gate-1", 4, " Great game ", false, true,
                null, "en", "1.0", "Pixel", "15", new SupportNetworkClient.SimpleCallback() {
                    @Override public void onSuccess() { done[0] = true; }
                    @Override public void onError(SupportError error) { }
                });
        await(() -> done[0]);
        JsonObject event = env.server.ratingEvents().get(0);
        assertEquals("rated", event.get("event").getAsString());
        assertEquals(4, event.get("stars").getAsInt());
        assertEquals("Great game", event.get("comment").getAsString());
        assertTrue(event.get("reAsk").getAsBoolean());
        assertFalse(event.has("forced"));
    }

    @Test
    public void requestLogsHideTheAttachmentAndTheTokenEvenWithSlashes() throws Exception {
        // A client built from a token with a slash; the check below also looks for the escaped
        // form app\/token.
        SupportNetworkClient client = new SupportNetworkClient("app/token");
        // The bytes FF FF FF 01 02 03 encode to the 8 characters "////AQID", which the log should
        // replace with "<base64 8 chars>".
        String attachment = Base64.getEncoder().encodeToString(new byte[] {-1, -1, -1, 1, 2, 3});
        boolean[] done = {false};
        client.createTicket("7", null, "Screenshot", "en", null, null, null, attachment, "image/png",
                new SupportNetworkClient.TicketCreateCallback() {
                    @Override public void onSuccess(long ticketId) { done[0] = true; }
                    @Override public void onError(SupportError error) { done[0] = true; }
                });
        // Either callback ends the wait, because only the log matters here.
        await(() -> done[0]);
        String logged = ShadowLog.getLogsForTag("SupportNetworkClient").toString();
        assertTrue(logged, logged.contains("<base64 8 chars>"));
        assertFalse(logged, logged.contains("app\\/token") || logged.contains("\\/\\/\\/\\/AQID"));
    }
}
