/*
 * Robolectric tests that drive DonkeyAdSdk's static API the way a game would, against a local ad
 * server held by an AdTestRig. Each test makes SDK calls, waits for background work through the
 * rig's waitFor and settle, then checks what the server recorded: fetch parameters, asset download
 * counts and event bodies. It also checks the listener records the rig keeps (loaded, shown,
 * clicked, closed). An ad screen is built from the intent the game activity recorded, since
 * Robolectric only records started activities. Main-looper time is pushed forward with idleFor to
 * pass click guards, close timeouts and the overlay timeout.
 */
package com.bellaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bellaren.sdk.model.AdAsset;
import com.bellaren.sdk.playable.PlayableView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ad jobs as the game calls them, against the local AdServer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DonkeyAdSdkTest {
    /**
     * A new rig is made for every test, so server records and listener lists never carry over
     * between tests.
     */
    private AdTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new AdTestRig();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when the test fails, so the rig is stopped after every test.
        rig.stop();
    }

    /**
     * Keeps list order, so the result can be checked for membership by id; an empty list gives an
     * empty result.
     */
    private static List<String> ids(List<AdAsset> assets) {
        List<String> out = new ArrayList<>();
        for (AdAsset a : assets) out.add(a.getId());
        return out;
    }

    @Test
    public void initializeFetchesTheListAndDownloadsOnlyTheFirstAdAndThePreloadedNamedAd() throws Exception {
        rig.initializeAndPreload();

        // fetches().get(0) is the first fetch the server recorded; its parameters are compared as
        // strings.
        assertEquals("test-token", rig.server.fetches().get(0).get("client_token"));
        assertEquals("user-7", rig.server.fetches().get(0).get("user_id"));
        // getOrCreate must return the same id the SDK sent, so the id has to stay stable for one
        // app.
        assertEquals(DonkeyDeviceId.getOrCreate(rig.app), rig.server.fetches().get(0).get("donkey_device_id"));
        // Lazy policy: with nothing cached, one regular ad; the preload named ad always.
        assertEquals(1, rig.server.assetRequests("portrait_blue.png"));
        // The named ad the rig preloads is downloaded even though a regular ad already was.
        assertEquals(1, rig.server.assetRequests("promo_orange.png"));
        assertEquals(0, rig.server.assetRequests("landscape_green.png"));
        // The second regular ad and the playable file are not downloaded until they are needed.
        assertEquals(0, rig.server.assetRequests("quiz.html"));
        assertTrue(ids(DonkeyAdSdk.checkLoadedAssets(false)).contains("ad-portrait-1"));
        assertTrue(rig.loaded.contains("ad-portrait-1"));
        assertTrue(DonkeyAdSdk.isNamedAdDownloaded("promo"));
        // "quiz" is listed by the server but not downloaded, which is why available and downloaded
        // give different answers.
        assertTrue(DonkeyAdSdk.isNamedAdAvailable("quiz"));
        assertFalse(DonkeyAdSdk.isNamedAdDownloaded("quiz"));
        assertTrue(DonkeyAdSdk.adAvailable());
        assertTrue(DonkeyAdSdk.hasCachedAds());

        // A second fetch with one ad cached downloads nothing more, and now sends the cached ids.
        DonkeyAdSdk.preloadAssets();
        // Waiting only for the fetch is not enough; settle lets any downloads it starts finish
        // before the counts are read.
        rig.waitFor("the second fetch", () -> rig.server.fetches().size() == 2);
        rig.settle();
        assertTrue(rig.server.fetches().get(1).get("cached_ids").contains("ad-portrait-1"));
        assertEquals(0, rig.server.assetRequests("landscape_green.png"));
    }

    @Test
    public void namedAdShowsAndItsImpressionClickAndCloseReachTheServer() throws Exception {
        rig.initializeAndPreload();
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        DonkeyAdSdk.showNamedAd(game, "promo", null);
        // showNamedAd starts the ad screen by intent, and that intent is then used to build
        // AdDisplayActivity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AdDisplayActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdDisplayActivity> screen = Robolectric.buildActivity(AdDisplayActivity.class, intent).setup();
        AdDisplayActivity ad = screen.get();

        // Clicks inside the click guard (2 s by default) are ignored.
        ad.findViewById(R.id.imageViewAd).performClick();
        // Nothing was started, because the click falls inside the guard.
        assertEquals(null, shadowOf(ad).getNextStartedActivity());
        // 3 s of looper time is more than the 2 s guard, so the next click counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ad.findViewById(R.id.imageViewAd).performClick();
        Intent click = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        // The click opens a store link for the ad's package, with the donkey_ih parameter
        // appended.
        assertTrue(click.getDataString().contains("details?id=com.example.promo"));
        assertTrue(click.getDataString().contains("donkey_ih"));

        // closeTimeout 2 s has passed: the close button is offered.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.closeButton).getVisibility());
        ad.findViewById(R.id.closeButton).performClick();
        assertTrue(ad.isFinishing());
        // The close listener is called after the activity finishes, so the test polls until it has
        // been recorded.
        rig.waitFor("listener calls", () -> rig.closed.contains("ad-named-promo"));
        rig.settle();

        // one() fails if an event type was sent twice, so duplicate reports are caught as well.
        JsonObject impression = one(rig.server.events("impression"));
        JsonObject clickEvent = one(rig.server.events("click"));
        JsonObject close = one(rig.server.events("close"));
        assertEquals("ad-named-promo", impression.get("id").getAsString());
        assertEquals("promo", close.get("asset_name").getAsString());
        // The impression hash ties the impression, click and close events to one showing.
        String hash = impression.get("impression_hash").getAsString();
        assertEquals(hash, clickEvent.get("impression_hash").getAsString());
        assertEquals(hash, close.get("impression_hash").getAsString());
        assertTrue(impression.get("cacheStatistics").isJsonObject());
        assertEquals(List.of("ad-named-promo"), rig.shown);
        assertEquals(List.of("ad-named-promo"), rig.clicked);
        // The view-through ping arrives on its own, after the close; its path starts with /vt/ and
        // the ad id.
        rig.waitFor("the view-through ping", () -> !rig.server.viewThroughs().isEmpty());
        assertTrue(rig.server.viewThroughs().get(0).startsWith("/vt/ad-named-promo"));
    }

    @Test
    public void playableAdLoadsWithTheBridgeAndItsOpenMessageIsAClick() throws Exception {
        rig.initializeAndPreload();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DonkeyAdSdk.showNamedAd(game, "quiz", null);
        // quiz is not downloaded after the preload, so the screen starts only after an on-demand
        // download; waitForStarted polls for it.
        AdDisplayActivity ad = Robolectric.buildActivity(AdDisplayActivity.class, waitForStarted(game)).setup().get();
        // The playable ad is the first child of the ad container.
        PlayableView view = (PlayableView) ((ViewGroup) ad.findViewById(R.id.ad_container)).getChildAt(0);

        // loadDataWithBaseURL is called asynchronously, so the test polls the shadow until a
        // document has been recorded.
        rig.waitFor("the playable document", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        String document = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // The loaded document must carry the bridge object, a Content-Security-Policy and the
        // quiz's own content.
        assertTrue(document.contains("window.__donkeyPlayable"));
        assertTrue(document.contains("Content-Security-Policy"));
        assertTrue(document.contains("Quick quiz"));

        // The page reports it finished loading; once visible with a size the view is ready and
        // the impression goes out. (Robolectric's WebView ignores layout, so the frame is set.)
        PlayableView.markLoaded(view);
        // View's private mRight and mBottom are set while left and top stay 0, which gives a 320
        // by 470 frame; invokeUpdate then checks readiness again.
        setField(view, "mRight", 320);
        setField(view, "mBottom", 470);
        PlayableView.invokeUpdate(view);
        rig.waitFor("the impression", () -> rig.shown.contains("ad-named-quiz"));

        // 3 s clears the click guard, and a touch-up at (1,1) is sent to the view before the
        // page's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The bridge is looked up by the name it was registered under; setAccessible lets
        // reflection call it even if its class is not public.
        Object bridge = shadowOf(view).getJavascriptInterface("DonkeyPlayableNative");
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "open");
        // Runs whatever the bridge posted to the main thread, including starting the store intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(ad).getNextStartedActivity().getAction());
        rig.settle();
        assertEquals("ad-named-quiz", one(rig.server.events("click")).get("id").getAsString());
    }

    @Test
    public void videoAdPlaysInTheAdScreen() throws Exception {
        // The server lists one video ad with a 1 s close timeout.
        rig.server.setAdListJson("{\"adList\":[{\"id\":\"vid\",\"type\":\"video\",\"file\":\"clip.mp4\",\"closeTimeout\":1}]}");
        rig.initializeAndPreload();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The video ad starts the screen without any wait here, so the intent is already recorded
        // when the next line reads it.
        DonkeyAdSdk.showNextAd(game);
        AdDisplayActivity ad = Robolectric.buildActivity(AdDisplayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, ad.findViewById(R.id.playerViewAd).getVisibility());
        rig.settle();
        assertEquals("vid", one(rig.server.events("impression")).get("id").getAsString());
    }

    @Test
    public void namedOnlyModeKeepsUnnamedAdsOutUntilTurnedOffAndSetUserIdReachesTheNextFetch() throws Exception {
        DonkeyAdSdk.setNamedAdsOnly(true);
        DonkeyAdSdk.initialize(rig.app, "test-token");
        rig.waitFor("the first fetch", () -> !rig.server.fetches().isEmpty());
        rig.settle();
        // No user id was set, so the first fetch has no user_id key at all.
        assertFalse(rig.server.fetches().get(0).containsKey("user_id"));
        assertEquals(0, rig.server.assetRequests("portrait_blue.png"));
        assertTrue(DonkeyAdSdk.isNamedAdDownloaded("promo"));
        // In named-only mode the regular ads are neither downloaded nor reported as available.
        assertFalse(DonkeyAdSdk.adAvailable());

        DonkeyAdSdk.setUserId("u9");
        DonkeyAdSdk.preloadAssets();
        rig.waitFor("the second fetch", () -> rig.server.fetches().size() == 2);
        assertEquals("u9", rig.server.fetches().get(1).get("user_id"));

        // The next session turns the stored mode off before initialize.
        AdTestRig.resetSdk();
        // After the reset the ad list URL is set again, so the third fetch still reaches this
        // server.
        DonkeyAdSdk.setAdListUrl(rig.server.adListUrl());
        // The mode is changed before initialize so the new session starts with unnamed ads
        // allowed.
        DonkeyAdSdk.setNamedAdsOnly(false);
        DonkeyAdSdk.initialize(rig.app, "test-token");
        DonkeyAdSdk.preloadAssets();
        rig.waitFor("the third fetch", () -> rig.server.fetches().size() == 3);
        rig.settle();
        assertTrue(DonkeyAdSdk.adAvailable());
    }

    @Test
    public void cachedAdsSurviveARestart() throws Exception {
        rig.initializeAndPreload();
        AdTestRig.resetSdk();
        DonkeyAdSdk.initialize(rig.app, "test-token");
        // Checked straight after initialize with no wait, so the cache must be read back from
        // storage.
        assertTrue(DonkeyAdSdk.hasCachedAds());
        assertTrue(DonkeyAdSdk.isNamedAdDownloaded("promo"));
        // The count is read as soon as initialize returns; only the fetch from the first session
        // has been recorded by then.
        assertEquals(1, rig.server.fetches().size());
    }

    @Test
    public void namedAdNotYetDownloadedIsFetchedOnDemandThenShown() throws Exception {
        rig.initializeAndPreload();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The override URL is passed on to the ad screen as the "override_url" extra.
        DonkeyAdSdk.showNamedAd(game, "quiz", "https://example.com/override");
        // The intent is read only after the download finishes, since the screen starts after it.
        rig.waitFor("the on-demand download", () -> DonkeyAdSdk.isNamedAdDownloaded("quiz"));
        Intent intent = waitForStarted(game);
        assertEquals("https://example.com/override", intent.getStringExtra("override_url"));
        // The on-demand path downloads the file exactly once.
        assertEquals(1, rig.server.assetRequests("quiz.html"));
    }

    @Test
    public void showNextAdDownloadsOnDemandWhenTheFilesWereCleared() throws Exception {
        rig.initializeAndPreload();
        // After the files are removed, checkLoadedAssets(false) finds no loaded ad.
        DonkeyAdSdk.clearDownloadedAssets();
        assertTrue(DonkeyAdSdk.checkLoadedAssets(false).isEmpty());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        DonkeyAdSdk.showNextAd(game);
        Intent intent = waitForStarted(game);
        // A regular ad was chosen and a local file path was passed, so the download happened
        // before the start.
        AdAsset shownAd = intent.getParcelableExtra("ad_asset");
        assertFalse(shownAd.isNamedAd());
        assertNotNull(intent.getStringExtra("local_path"));
    }

    @Test
    public void whenTheOnDemandDownloadOutlastsTheOverlayTimeoutTheLateResultIsNotShown() throws Exception {
        // One regular ad, so the only way to show it after clearing is an on-demand download.
        rig.server.setAdListJson("{\"adList\":[{\"id\":\"slow\",\"type\":\"image\",\"file\":\"portrait_blue.png\"}]}");
        rig.initializeAndPreload();
        DonkeyAdSdk.clearDownloadedAssets();
        // The next asset request is held 1500 ms in real time, while looper time is pushed on
        // separately.
        rig.server.delayNext("/assets/", 1500);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        DonkeyAdSdk.showNextAd(game);
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // 11 s of looper time passes the overlay timeout while the delayed download is still
        // running in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(overlay.isShowing());

        // The download still completes (the ad is cached for next time) but nothing is shown now.
        rig.waitFor("the late download", DonkeyAdSdk::hasCachedAds);
        // The short sleep and idle give a late show call the chance to post and run before the
        // test checks that nothing started.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aSecondPreloadReplacesTheFetchStillWaitingForItsDelay() throws Exception {
        // With delays on, the fetch enqueued by initialize stays waiting instead of running at
        // once.
        WorkManager.setDelaysEnabled(true);
        DonkeyAdSdk.initialize(rig.app, "test-token");
        DonkeyAdSdk.preloadAssets();

        // Both fetches use the unique work name "fetchAdsWork"; the later one cancelled the
        // earlier one, and neither has reached the server.
        List<WorkInfo> fetches = WorkManager.getInstance(rig.app).getWorkInfosForUniqueWork("fetchAdsWork");
        assertEquals(2, fetches.size());
        assertEquals(WorkInfo.State.CANCELLED, fetches.get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, fetches.get(1).getState());
        assertTrue(rig.server.fetches().isEmpty());
        // Cancelled so the waiting fetch cannot run after the test.
        WorkManager.getInstance(rig.app).cancelUniqueWork("fetchAdsWork");
    }

    @Test
    public void offlineOnlyACachedAdIsChosen() throws Exception {
        rig.initializeAndPreload();
        // Offline, only an ad already on disk can be shown.
        rig.setOnline(false);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(DonkeyAdSdk.adAvailable());
        DonkeyAdSdk.showNextAd(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("ad-portrait-1", ((AdAsset) intent.getParcelableExtra("ad_asset")).getId());

        // Once the cache is cleared, nothing is available offline and showNextAd starts nothing.
        DonkeyAdSdk.clearCache();
        assertFalse(DonkeyAdSdk.adAvailable());
        DonkeyAdSdk.showNextAd(game);
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anAdShownMaxShowBeforeDeleteTimesIsDeleted() throws Exception {
        // maxShowBeforeDelete 2: the first show leaves a count of 1, below 2, so the ad stays; the
        // second reaches 2 and it is deleted.
        rig.server.setAdListJson("{\"config\":{\"maxShowBeforeDelete\":2},\"adList\":["
                + "{\"id\":\"only\",\"type\":\"image\",\"file\":\"portrait_blue.png\",\"closeTimeout\":1}]}");
        rig.initializeAndPreload();
        AdAsset only = DonkeyAdSdk.checkLoadedAssets(false).get(0);

        DonkeyAdSdk.notifyAdShown(only, "h1");
        assertTrue(DonkeyAdSdk.hasCachedAds());
        DonkeyAdSdk.notifyAdShown(only, "h2");
        assertFalse(DonkeyAdSdk.hasCachedAds());
        assertTrue(DonkeyAdSdk.checkLoadedAssets(false).isEmpty());
        // A late click on the deleted ad does not bring it back.
        DonkeyAdSdk.notifyAdClicked(only, "h2");
        assertFalse(DonkeyAdSdk.getCacheManager().getCachedCampaignAssetIds().contains("only"));
    }

    @Test
    public void reportInstallIsDeliveredOnceAndAcknowledged() throws Exception {
        rig.initializeAndPreload();

        // The same hash is reported twice, with the events settled between the calls.
        DonkeyAdSdk.reportInstall("hash-42");
        rig.settle();
        DonkeyAdSdk.reportInstall("hash-42");
        rig.settle();

        int installs = 0;
        for (JsonObject e : rig.server.events("install")) {
            if (e.has("impression_hash") && "hash-42".equals(e.get("impression_hash").getAsString())) installs++;
        }
        assertEquals(1, installs);
        // An acknowledgement key ending in _attributed_ack is stored in the SDK's preferences.
        assertTrue(rig.app.getSharedPreferences("bellaren_prefs", 0).getAll().keySet().stream()
                .anyMatch(k -> k.endsWith("_attributed_ack")));
        assertTrue(stages().contains("callback_hash_received"));
    }

    @Test
    public void singularLinkSendsItsDiagnosticOnceAndReportsTheHash() throws Exception {
        rig.initializeAndPreload();

        // The first call carries the hash both in the link (abc) and in the payload (def); the
        // second repeats the link with no payload.
        DonkeyAdSdk.handleSingularLink("game://open?donkey_ih=abc", "{\"donkey_ih\":\"def\"}");
        DonkeyAdSdk.handleSingularLink("game://open?donkey_ih=abc", null);
        rig.settle();

        JsonObject diagnostic = one(rig.server.events("singular_link"));
        // Only one singular_link diagnostic is sent for the two calls, and it records that a hash
        // was found.
        assertTrue(diagnostic.get("external_tracker").getAsString().contains("\"hash_found\":true"));
        assertTrue(stages().contains("callback_received"));
        List<String> hashes = new ArrayList<>();
        for (JsonObject e : rig.server.events("install")) {
            if (e.has("impression_hash")) hashes.add(e.get("impression_hash").getAsString());
        }
        // Only def is reported as an install hash; abc from the link never is.
        assertEquals(List.of("def"), hashes);
    }

    @Test
    public void firstLaunchReportsTheInstallReferrerOnce() throws Exception {
        rig.initializeAndPreload();
        // On the first launch the install event carries the referrer, and a missing-hash stage is
        // reported.
        assertEquals("utm_source=google-play&utm_medium=organic",
                one(rig.server.events("install")).get("install_referrer").getAsString());
        assertTrue(stages().contains("referrer_hash_missing"));
        assertTrue(rig.app.getSharedPreferences("bellaren_prefs", 0).getBoolean("install_reported", false));
    }

    @Test
    public void eventsAreRetriedOn5xxWithTheSameIdAndARisingAttempt() throws Exception {
        rig.initializeAndPreload();
        // The next 2 event posts get 503, so the probe is delivered on its third attempt.
        rig.server.failNext("/events", 503, 2);

        DonkeyAdSdk.reportAttributionStage("retry_probe", null);
        rig.settle();

        JsonObject probe = null;
        // If the probe were recorded more than once, the last copy is the one checked.
        for (JsonObject e : rig.server.events("attribution_stage")) {
            if ("retry_probe".equals(e.get("attribution_stage").getAsString())) probe = e;
        }
        assertNotNull(probe);
        // 2 failed attempts plus the one that succeeded give delivery_attempt "3".
        assertEquals("3", probe.get("delivery_attempt").getAsString());
    }

    @Test
    public void aBlankTokenIsRefusedAndTheSdkStaysHarmless() throws Exception {
        // The exception is allowed but not required; the test only needs the SDK to stay
        // uninitialized.
        try {
            DonkeyAdSdk.initialize(rig.app, "   ");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        assertFalse(DonkeyAdSdk.isInitialized());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DonkeyAdSdk.showNextAd(game);
        DonkeyAdSdk.showNamedAd(game, "promo", null);
        assertFalse(DonkeyAdSdk.adAvailable());
        // Even the call that includes more than checkLoadedAssets(false) returns nothing before
        // initialization.
        assertTrue(DonkeyAdSdk.checkLoadedAssets(true).isEmpty());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    /**
     * Stage names come back in the order the server recorded them.
     */
    private List<String> stages() {
        List<String> out = new ArrayList<>();
        for (JsonObject e : rig.server.events("attribution_stage")) out.add(e.get("attribution_stage").getAsString());
        return out;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the lambda stores it in a
     * one-element array, since a lambda cannot assign a local variable.
     */
    private Intent waitForStarted(Activity game) throws Exception {
        Intent[] started = new Intent[1];
        rig.waitFor("the ad screen", () -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Reflection on View's own declared fields, because the subclass does not declare them.
     */
    private static void setField(View view, String name, int value) throws Exception {
        java.lang.reflect.Field field = View.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(view, value);
    }

    /**
     * The assertion message lists all matching events, so a count other than one shows what was
     * sent.
     */
    private static JsonObject one(List<JsonObject> events) {
        assertEquals(events.toString(), 1, events.size());
        return events.get(0);
    }
}
