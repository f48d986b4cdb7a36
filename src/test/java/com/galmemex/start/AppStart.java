package com.galmemex.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.survey.networking.SurveyNetworkClient;
import com.bellaren.sdk.telemetry.DonkeyTelemetry;
import com.galmemex.dcfirebase.DCFirebaseMessagingService;
import com.galmemex.dcnative.DCActivity;
import com.galmemex.dcnative.DCBellaRen;
import com.galmemex.dcnative.DCDonkeySupport;
import com.galmemex.dcnative.DCNatives;
import com.galmemex.dcnative.GameNatives;

import java.time.Duration;

import keystore.AndroidKeyStoreProvider;
import servers.AdServer;
import servers.SupportServer;
import servers.SurveyServer;
import servers.TelemetryCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: the local servers, then the app as Android launches it from its manifest
 * (DCApplication, then the launcher activity through create, start and resume), with the SDK's
 * server settings pointed at the servers. It runs the main looper and the background work for
 * -Dstart.seconds (default 20) and prints the app's log. -Dstart.link=URI opens the app with a
 * deep link instead. Run with: mvn -B -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameNatives.Messaging.class, GameNatives.Support.class, GameNatives.Natives.class, GameNatives.Shell.class})
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AndroidKeyStoreProvider.register();
        AdServer ads = AdServer.start();
        SupportServer support = SupportServer.start();
        SurveyServer surveys = SurveyServer.start();
        TelemetryCollector telemetry = TelemetryCollector.start();
        try {
            DonkeyAdSdk.setAdListUrl(ads.adListUrl());
            DonkeyAdSdk.setEventUrl(ads.eventUrl());
            com.singular.sdk.internal.ReferrerLinkRequest.setBaseUrl(ads.baseUrl());
            SupportSDK.setBaseUrl(support.baseUrl());
            SurveyNetworkClient.setBaseUrl(surveys.baseUrl());
            System.out.println("start: ads " + ads.baseUrl() + ", support " + support.baseUrl()
                    + ", surveys " + surveys.baseUrl() + ", telemetry " + telemetry.baseUrl());

            Application app = RuntimeEnvironment.getApplication();
            System.out.println("start: application " + app.getClass().getName());
            // Telemetry is started by the game (through JNI), so the start does it for the game.
            DonkeyTelemetry.configure(app, app.getPackageName());
            DonkeyTelemetry.setBaseUrl(telemetry.baseUrl());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String link = System.getProperty("start.link");
            if (link != null && !link.isEmpty()) {
                launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
            }
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            DCActivity activity = (DCActivity) controller.get();
            runFor(Duration.ofSeconds(2));

            // Example: what the game calls on the shell once its native library is up.
            DCActivity.setNativeLibraryReady();
            activity.logonDone("en");
            // The user allows notifications in the permission dialog that logonDone opened.
            activity.onRequestPermissionsResult(DCActivity.REQUEST_PUSH_PERMISSION,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
            // A push arrives while the game runs.
            Robolectric.buildService(DCFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("json", "{\"gift\":\"coins\"}")).create().startCommand(0, 1);
            DCDonkeySupport.updateSupportUser(1001, "Player", "en");
            DCBellaRen.updateBellaRenUserId(1001);
            DCDonkeySupport.requestSupportUnreadCount();
            System.out.println("start: getAppName=" + activity.getAppName() + " getVersionName=" + activity.getVersionName()
                    + " getPrettyDeviceName=" + activity.getPrettyDeviceName() + " getDeviceLocale=" + DCNatives.getDeviceLocale()
                    + " isTablet=" + activity.isTablet() + " getToken=" + activity.getToken()
                    + " getDeepLinkPayload=" + activity.getDeepLinkPayload());
            DCNatives.storeToken(activity, "login-token");
            System.out.println("start: retrieveToken=" + DCNatives.retrieveToken(activity));
            activity.createShortLink("1001", "Player", "Join me", "Play with me", "https://galmemex.example/invite", "{\"room\":\"5\"}");

            runFor(Duration.ofSeconds(Long.getLong("start.seconds", 20L)));
            Intent shared = shadowOf(activity).getNextStartedActivity();
            Intent send = shared != null ? shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : null;
            System.out.println("start: shared " + (send != null ? send.getStringExtra(Intent.EXTRA_TEXT).replace("\r\n", " | ") : "nothing"));
            System.out.println("start: getBellaRenStats\n" + DCBellaRen.getBellaRenStats());
            System.out.println("start: game natives called " + GameNatives.calls());
            controller.pause().stop().destroy();
        } finally {
            ads.stop();
            support.stop();
            surveys.stop();
            telemetry.stop();
        }
    }

    /** Runs the main looper on a clock that keeps pace with real time, so background work runs too. */
    private static void runFor(Duration duration) throws InterruptedException {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
