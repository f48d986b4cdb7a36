package com.bellaren.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkManager;

import com.bellaren.sdk.model.AdAsset;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import servers.AdServer;

/** Shared set-up of the ad tests: a local AdServer, a fresh SDK state, an online network. */
final class AdTestRig {
    final Application app = RuntimeEnvironment.getApplication();
    final AdServer server;
    final List<String> loaded = new ArrayList<>();
    final List<String> shown = new ArrayList<>();
    final List<String> clicked = new ArrayList<>();
    final List<String> closed = new ArrayList<>();

    AdTestRig() throws Exception {
        resetSdk();
        WorkManager.setDelaysEnabled(false);
        WorkManager.getInstance(app);
        server = AdServer.start();
        DonkeyAdSdk.setAdListUrl(server.adListUrl());
        DonkeyAdSdk.setEventUrl(server.eventUrl());
        setOnline(true);
        DonkeyAdSdk.setListener(new DonkeyAdSdk.AdSdkListener() {
            @Override public void onAdsLoaded(List<AdAsset> assets) { for (AdAsset a : assets) loaded.add(a.getId()); }
            @Override public void onAdClicked(AdAsset asset, String hash) { clicked.add(asset.getId()); }
            @Override public void onAdClosed(AdAsset asset, String hash) { closed.add(asset.getId()); }
            @Override public void onAdShown(AdAsset asset, String hash) { shown.add(asset.getId()); }
        });
    }

    /** Leaves no SDK state or fast WorkManager timing behind for other test classes. */
    void stop() throws Exception {
        server.stop();
        resetSdk();
        WorkManager.setDelaysEnabled(true);
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper and waits for the background work until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the WorkManager stand-in has nothing left to run. */
    void settle() throws Exception {
        waitFor("work to finish", () -> {
            try {
                return WorkManager.getInstance(app).awaitIdle(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Initializes the SDK and waits for the first fetch and its downloads. */
    void initializeAndPreload() throws Exception {
        DonkeyAdSdk.initialize(app, "test-token", "user-7");
        waitFor("the first fetch", () -> !server.fetches().isEmpty());
        settle();
    }

    static void resetSdk() throws Exception {
        set(DonkeyAdSdk.class, "isConfigured", false);
        set(DonkeyAdSdk.class, "appContext", null);
        set(DonkeyAdSdk.class, "listener", null);
        set(DonkeyAdSdk.class, "clientToken", null);
        set(DonkeyAdSdk.class, "userId", null);
        set(DonkeyAdSdk.class, "pendingInstallHash", null);
        set(DonkeyAdSdk.class, "pendingSingularLinkRaw", null);
        set(DonkeyAdSdk.class, "namedAdsOnly", null);
        DonkeyAdSdk.cacheManager = null;
        ((Map<?, ?>) get(DonkeyAdSdk.class, "serverUrls")).clear();
        set(AdConfiguration.class, "instance", null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }
}
