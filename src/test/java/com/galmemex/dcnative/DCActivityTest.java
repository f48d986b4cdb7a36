/*
 * Starts DCActivity through Robolectric as Android would, from a launcher intent, a view link or a
 * notification tap. It checks what reaches the game through the shadowed natives recorded in
 * GameNatives. Local AdServer and SupportServer instances take the ad, short-link and support
 * requests; their base URLs are set before each test and reset in finally blocks. Pushes arrive
 * through DCFirebaseMessagingService, built as a Robolectric service. resetProcessState clears
 * static state of DCActivity and DCDonkeySupport first, and await keeps the main looper running
 * while background threads finish.
 */
package com.galmemex.dcnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.window.WindowOnBackInvokedDispatcher;

import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.ui.SupportChatActivity;
import com.galmemex.dcfirebase.DCFirebaseMessagingService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import servers.AdServer;
import servers.SupportServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The shell's jobs through DCActivity as Android starts it, with the game's natives recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameNatives.Messaging.class, GameNatives.Support.class, GameNatives.Natives.class, GameNatives.Shell.class})
public class DCActivityTest {

    @Before
    public void resetProcessState() throws Exception {
        // Clears the recorded native calls, so each test asserts only on its own.
        GameNatives.calls.clear();
        // Private statics are reset through reflection because they outlive a single test. Every
        // test starts logged off, with no held push, no support user and no pending ticket.
        setStatic(DCActivity.class, "bLogonDone", false);
        setStatic(DCActivity.class, "pendingPush", null);
        setStatic(DCDonkeySupport.class, "sUserId", 0);
        setStatic(DCDonkeySupport.class, "sPendingTicketId", 0L);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle() {
        // Runs every task queued on the main looper now, so posted work finishes before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<DCActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle after it runs
        // the work those callbacks posted.
        ActivityController<DCActivity> controller = Robolectric.buildActivity(DCActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper while background work goes on, until the condition holds or 10 s pass. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Each round moves the main looper's clock on 100 ms and sleeps 20 ms of real time so
            // worker threads can progress. A false result makes the caller's assertTrue fail
            // instead of hanging.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void backGestureReachesTheActivityAsABackKey() {
        // The flag the manifest would set (Debian's aapt knows no enableOnBackInvokedCallback).
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        DCActivity activity = launch(launcher()).get();
        WindowOnBackInvokedDispatcher dispatcher = (WindowOnBackInvokedDispatcher)
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        List<String> keys = new ArrayList<>();
        View qtView = new View(activity);
        qtView.setFocusableInTouchMode(true);
        // The listener returns true from keys.add, so it consumes each key and records it as
        // code/action.
        qtView.setOnKeyListener((v, code, event) -> keys.add(code + "/" + event.getAction()));
        activity.addContentView(qtView, new ViewGroup.LayoutParams(1, 1));
        qtView.requestFocus();
        idle();
        // Invoking the top callback is expected to send the focused view a back key down (action
        // 0) and then up (action 1).
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK + "/0", KeyEvent.KEYCODE_BACK + "/1"), keys);
    }

    @Test
    public void deepLinkWithJsonPassthroughEndsInThePayloadTheGameAndTheAdSdk() throws Exception {
        AdServer ads = AdServer.start();
        try {
            DonkeyAdSdk.setEventUrl(ads.eventUrl());
            // The passthrough JSON carries a donkey_ih value that must reach both the payload and
            // the ad events.
            String passthrough = "{\"room\":\"5\",\"donkey_ih\":\"ih-77\"}";
            Uri link = Uri.parse("galmemex://open").buildUpon()
                    .appendQueryParameter("_dl", "galmemex://room/5")
                    .appendQueryParameter("_p", passthrough).build();

            DCActivity activity = launch(new Intent(Intent.ACTION_VIEW, link)).get();

            // The link's _dl value becomes "deeplink" and its _p value is parsed into the
            // "passthrough" object; a link opened directly is not deferred.
            JSONObject payload = new JSONObject(activity.getDeepLinkPayload());
            assertEquals("galmemex://room/5", payload.getString("deeplink"));
            assertFalse(payload.getBoolean("isDeferred"));
            assertEquals("ih-77", payload.getJSONObject("passthrough").getString("donkey_ih"));
            // The game is called exactly once, with the same payload string the activity hands
            // out.
            assertEquals(Collections.singletonList("AppForwardingReceived(" + activity.getDeepLinkPayload() + ")"),
                    GameNatives.calls("AppForwardingReceived"));
            // The ad event is posted in the background, so await polls until the server's events
            // mention ih-77.
            assertTrue(await(() -> ads.events().toString().contains("ih-77")));
        } finally {
            // Resetting the URL keeps later tests from posting to this stopped server.
            DonkeyAdSdk.setEventUrl(null);
            ads.stop();
        }
    }

    @Test
    public void shortLinkIsMadeByTheShortenerAndShared() throws Exception {
        AdServer ads = AdServer.start();
        try {
            // Points short-link requests at the local AdServer.
            com.singular.sdk.internal.ReferrerLinkRequest.setBaseUrl(ads.baseUrl());
            DCActivity activity = launch(launcher()).get();

            // The arguments are referrer id, referrer name, title, message, link URL and extra
            // JSON.
            activity.createShortLink("42", "Ann", "Join me", "Play with me", "https://galmemex.example/invite", "{\"room\":\"5\"}");

            assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // The shared text is the message, then a CRLF, then the short URL.
            String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("\r\n");
            assertEquals("Play with me", text[0]);
            // Following the short URL with redirects turned off exposes the long link in the
            // Location header.
            HttpURLConnection follow = (HttpURLConnection) new URL(text[1]).openConnection();
            follow.setInstanceFollowRedirects(false);
            Uri longLink = Uri.parse(follow.getHeaderField("Location"));
            assertEquals("42", longLink.getQueryParameter("referring_user_id"));
            assertEquals("Ann", longLink.getQueryParameter("referring_user_name"));
            // The _p JSON keeps the room that was passed in and adds the referrer id.
            JSONObject params = new JSONObject(longLink.getQueryParameter("_p"));
            assertEquals("5", params.getString("room"));
            assertEquals("42", params.getString("referring_user_id"));
        } finally {
            com.singular.sdk.internal.ReferrerLinkRequest.setBaseUrl(null);
            ads.stop();
        }
    }

    @Test
    public void shortLinkIsNotRequestedForAnEmptyReferrerIdOrATooLongReferrerName() throws Exception {
        AdServer ads = AdServer.start();
        try {
            com.singular.sdk.internal.ReferrerLinkRequest.setBaseUrl(ads.baseUrl());
            DCActivity activity = launch(launcher()).get();
            char[] name = new char[257];
            Arrays.fill(name, 'n');

            activity.createShortLink("", "Ann", "t", "m", "https://galmemex.example/invite", "{}");
            activity.createShortLink("42", new String(name), "t", "m", "https://galmemex.example/invite", "{}");
            // Only this call is valid: the first has an empty id and the second a 257-character
            // name, one more than the 256 accepted here.
            activity.createShortLink("42", new String(name, 0, 256), "t", "m", "https://galmemex.example/invite", "{}");

            assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
            // Waits another 300 ms and drains the looper, so any late second share would have
            // started by now.
            Thread.sleep(300);
            idle();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The one chooser's link ends in /s/1 and no other activity was started, so only one
            // short link was requested.
            assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).endsWith("/s/1"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            com.singular.sdk.internal.ReferrerLinkRequest.setBaseUrl(null);
            ads.stop();
        }
    }

    @Test
    public void storedTokenComesBackAndTheFileHoldsNoPlainToken() throws Exception {
        // The keystore provider is registered before launch, ahead of storeToken and
        // retrieveToken.
        AndroidKeyStoreProvider.register();
        DCActivity activity = launch(launcher()).get();
        String token = "login-token-4711-secret";

        DCNatives.storeToken(activity, token);

        assertEquals(token, DCNatives.retrieveToken(activity));
        // An empty commit writes the preferences to disk so the XML file can be read.
        activity.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().commit();
        File file = new File(activity.getDataDir(), "shared_prefs/secure_prefs.xml");
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Neither the token nor the name "LoginToken" may appear in the stored file.
        assertFalse(stored.contains(token));
        assertFalse(stored.contains("LoginToken"));
    }

    @Test
    public void tappedSupportPushOpensItsTicketOnceTheUserIsKnown() {
        Intent tapped = launcher().putExtra("json", "{\"type\":\"support-reply\",\"ticketId\":42}");
        ActivityController<DCActivity> controller = launch(tapped);
        DCActivity activity = controller.get();
        // The support push waits: with no support user yet, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Setting the user releases the held ticket through the main looper.
        DCDonkeySupport.updateSupportUser(7, "Ann", "en");
        idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(42L, opened.getLongExtra(SupportChatActivity.EXTRA_TICKET_ID, 0));
        // The json extra is removed from the activity's intent, and no Push native is called for a
        // support reply.
        assertFalse(activity.getIntent().hasExtra("json"));
        assertEquals(Collections.emptyList(), GameNatives.calls("Push"));
    }

    @Test
    public void pushInTheForegroundGoesToTheGameUnlessItIsASupportReply() {
        // logonDone lets pushes go straight to the game while the activity is in the foreground.
        launch(launcher()).get().logonDone("en");

        for (String json : new String[]{"{\"type\":\"support-reply\",\"ticketId\":42}", "{\"gift\":4}"}) {
            // Each push goes through the messaging service as a RECEIVE intent, and the support
            // reply must not reach the game.
            Robolectric.buildService(DCFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("json", json)).create().startCommand(0, 1);
        }
        idle();

        assertEquals(Collections.singletonList("PushReceived({\"gift\":4}, foreground)"),
                GameNatives.calls("PushReceived"));
    }

    @Test
    public void pushInTheBackgroundBecomesANotificationWhoseTapHandsItToTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DCActivity> controller = launch(launcher());
        controller.get().logonDone("en");
        // Stops the activity and marks the process as cached, so the push counts as arriving in
        // the background.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));

        Robolectric.buildService(DCFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "4711").putExtra("json", "{\"gift\":3}")).create().startCommand(0, 1);
        // Nothing reaches the game yet; instead the push becomes the first notification.
        assertEquals(Collections.emptyList(), GameNatives.calls("Push"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Delivers the notification's saved intent to the stopped activity and brings it back to
        // the foreground, as a tap would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        idle();

        // The payload reaches the game once, marked background.
        assertEquals(Collections.singletonList("PushReceived({\"gift\":3}, background)"), GameNatives.calls("Push"));
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredWithSupport() throws Exception {
        SupportServer support = SupportServer.start();
        try {
            SupportSDK.setBaseUrl(support.baseUrl());
            DCActivity activity = launch(launcher()).get();
            DCDonkeySupport.updateSupportUser(7, "Ann", "en");

            // A NEW_TOKEN intent through the service carries the fresh token.
            Robolectric.buildService(DCFirebaseMessagingService.class,
                    new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token-9"))
                    .create().startCommand(0, 1);

            assertEquals("fresh-token-9", activity.getToken());
            // Registration with support runs in the background, under the user id 7 set above.
            assertTrue(await(() -> support.pushTokens("7").contains("fresh-token-9")));
        } finally {
            SupportSDK.setBaseUrl(null);
            support.stop();
        }
    }

    @Test
    public void pushIsHeldUntilLogonAndATappedGamePushIsHandedOverOnce() {
        ActivityController<DCActivity> controller = launch(launcher().putExtra("json", "{\"game\":1}"));
        // This push arrives before logonDone, so it is held rather than passed on.
        DCActivity.handlePush("{\"game\":2}", "foreground");
        assertEquals(Collections.emptyList(), GameNatives.calls("Push"));

        controller.get().logonDone("en");
        // A pause and resume after logon lets the held push out.
        controller.pause().resume();
        DCActivity.handlePush("{\"game\":3}", "foreground");
        idle();

        // The held game 2 push arrives marked background, and the later game 3 push arrives marked
        // foreground. The game 1 payload from the launch intent is not among the calls.
        assertEquals(Arrays.asList("PushReceived({\"game\":2}, background)", "PushReceived({\"game\":3}, foreground)"),
                GameNatives.calls("Push"));
    }

    @Test
    public void pushPermissionReachesTheGameOnlyOnceItsLibraryIsReadyAndThenOnlyChanges() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted up front, so its state is already known when logon happens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DCActivity activity = launch(launcher()).get();

        activity.logonDone("en");
        idle();
        // Logon alone sends no PushPermission while the native library is not ready.
        assertEquals(Collections.emptyList(), GameNatives.calls("Push"));

        DCActivity.setNativeLibraryReady();
        idle();
        // Exactly one PushPermission(1) is expected across library-ready and this granted result,
        // then PushPermission(0) for the denial, so only changes are passed on.
        activity.onRequestPermissionsResult(DCActivity.REQUEST_PUSH_PERMISSION,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(DCActivity.REQUEST_PUSH_PERMISSION,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        assertEquals(Arrays.asList("PushPermission(1)", "PushPermission(0)"), GameNatives.calls("Push"));
    }
}
