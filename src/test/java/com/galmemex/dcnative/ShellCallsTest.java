/*
 * Drives the game's calls into DCActivity and DCNatives under Robolectric, with the GameNatives
 * shadows recording each call the shell makes back into the game as a string. Each test gets a
 * freshly launched activity and an emptied call log. Work the shell posts to the UI thread only
 * runs when a test idles the main looper. So tests call idle after such calls and before they
 * check what the game or the activity saw.
 */
package com.galmemex.dcnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.work.WorkManager;

import com.bellaren.sdk.AdDisplayActivity;
import com.bellaren.sdk.DonkeyAdSdk;
import com.bellaren.sdk.support.ui.SupportFAQActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import servers.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemProperties;

/** The game's calls into the shell that rest on the stand-ins, through DCActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameNatives.Messaging.class, GameNatives.Support.class, GameNatives.Natives.class, GameNatives.Shell.class})
public class ShellCallsTest {
    // Built anew by launch before every test; tests read its window, views and started intents.
    private DCActivity activity;

    @Before
    public void launch() throws Exception {
        // Emptied so a test's expectations count only the calls it causes.
        GameNatives.calls.clear();
        // The keyboard is made once per process; each test starts with a new activity.
        Field keyboard = DCNatives.class.getDeclaredField("s_nativeKeyboard");
        keyboard.setAccessible(true);
        // With the static field null, showNativeKeyboard builds its keyboard against this test's
        // activity instead of an earlier one.
        keyboard.set(null, null);
        // setup() takes the activity through create, start and resume; the idle after it runs what
        // those steps posted.
        activity = Robolectric.buildActivity(DCActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current clock, without moving the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installApkHandsTheFileToTheInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getCacheDir(), "updates/game.apk");
        apk.getParentFile().mkdirs();
        byte[] content = {'P', 'K', 3, 4, 42};
        Files.write(apk.toPath(), content);
        File outside = File.createTempFile("elsewhere", ".apk");
        Files.write(outside.toPath(), content);

        // The temp-dir copy lies outside the app's cache directory, and installApk is expected to
        // refuse it.
        assertFalse(DCAppUpdater.installApk(activity, outside.getPath()));
        assertTrue(DCAppUpdater.installApk(activity, apk.getPath()));

        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The provider maps the cache dir to the root name "cache", so cache/updates/game.apk
        // becomes the path after the authority.
        assertEquals("content://com.galmemex.dcnative.qtprovider/cache/updates/game.apk", install.getData().toString());
    }

    @Test
    public void imageBytesAreReadThroughTheFileProvider() throws Exception {
        File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 3 by 2 PNG; decoding it back checks that the bytes came through the provider
            // whole.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The bytes are read through the content URI, not from the file path.
        byte[] bytes = DCNatives.getBytesFromUri(FileProvider.getUriForFile(activity, "com.galmemex.dcnative.qtprovider", image));

        Bitmap read = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
    }

    @Test
    public void nativeKeyboardMirrorsTextEnterAndKeyboardHeightToTheGame() {
        DCNatives.showNativeKeyboard(activity, "chat", "hi", 2);
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The keyboard's EditText is expected to be the last child added to the content view.
        EditText field = (EditText) content.getChildAt(content.getChildCount() - 1);
        // Cleared so the calls made while showing the keyboard are not part of the checked list.
        GameNatives.calls.clear();

        field.append("!");
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).build());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        float density = activity.getResources().getDisplayMetrics().density;
        // Appending "!" to "hi" reports the whole text "hi!" with 3. Only the first four calls are
        // compared, so later ones do not matter.
        assertEquals(Arrays.asList("nativeKeyboardTextChanged(hi!, 3)",
                "nativeKeyboardHeightChanged(" + Math.round(600 / density) + ")",
                "nativeKeyboardEnterPressed()", "nativeKeyboardHidden()"), GameNatives.calls("nativeKeyboard").subList(0, 4));
    }

    @Test
    public void movingTheCursorInTheSameFieldKeepsTheKeyboardShown() {
        DCNatives.showNativeKeyboard(activity, "chat", "hello", 5);
        idle();
        GameNatives.calls.clear();

        // Same tag and text, only the last argument moves from 5 to 2. This must neither hide the
        // keyboard nor take focus from the field.
        DCNatives.showNativeKeyboard(activity, "chat", "hello", 2);
        idle();

        assertEquals(Arrays.asList(), GameNatives.calls("nativeKeyboardHidden"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1).hasFocus());
    }

    @Test
    public void prettyDeviceNameIsTheMarketNameTheDeviceGives() {
        // Gives the system property that getPrettyDeviceName reads.
        ShadowSystemProperties.override("ro.product.marketname", "Galaxy Tab Nine");

        assertEquals("Galaxy Tab Nine", activity.getPrettyDeviceName());
        // The name is also expected to be saved in the "device_names" preferences; only the text
        // of the stored map is checked.
        assertTrue(activity.getSharedPreferences("device_names", 0).getAll().toString().contains("Galaxy Tab Nine"));
    }

    @Test
    public void adIdIsFetchedOnceWhenPlayServicesArePresent() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package under this name is what makes isGooglePlayServicesAvailable true
        // here.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        AdvertisingIdClient.setAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        try {
            assertTrue(activity.isGooglePlayServicesAvailable());
            // The first call returns an empty string at once. The loop then polls every 20 ms for
            // up to 5 s until a background fetch fills the id in.
            assertEquals("", activity.getAdID());
            long end = System.currentTimeMillis() + 5000;
            while (activity.getAdID().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", activity.getAdID());
        } finally {
            // Cleared in finally so later tests do not find this id.
            AdvertisingIdClient.setAdvertisingId(null, false);
        }
    }

    @Test
    public void biometricPromptWithoutANegativeButtonReportsSuccessToTheGame() {
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // Makes isBiometricAvailable report true.
        biometrics.setCanAuthenticate(true);

        assertTrue(DCNatives.isBiometricAvailable(activity));
        // The empty last argument is the case without a negative button; the success result
        // carries an empty second value.
        DCNatives.authenticateBiometric(activity, "Log in", "");
        idle();
        // Completes the shown prompt; the idle after it delivers the callback that reports to the
        // game.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        assertEquals(Arrays.asList("nativeBiometricResult(true, )"), GameNatives.calls("nativeBiometric"));
    }

    @Test
    public void screenLockKeepsTheScreenOn() {
        activity.screenLock();
        // screenLock sets the flag through the main looper, so the flag is only there after idle.
        idle();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void vibrateRunsOneHalfSecondVibration() {
        // No idle is needed: the vibration has already started when vibrate returns.
        activity.vibrate();

        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void showRatingReturnsAtOnceAndRunsTheReviewFlow() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // With the store package installed, showRating runs the review flow.
        shadowOf(activity.getPackageManager()).installPackage(store);

        assertEquals(0, activity.showRating());
        // showRating has returned 0 before the review info exists; the info is only set once the
        // looper runs.
        assertNull(activity.reviewInfo);
        idle();

        assertNotNull(activity.reviewInfo);
    }

    @Test
    public void namedAdIsShownOnceTheAdListAndItsFileArrived() throws Exception {
        AdServer ads = AdServer.start();
        try {
            // The ad SDK starts once per process; this test starts it for its own activity.
            for (String[] field : new String[][]{{"com.bellaren.sdk.DonkeyAdSdk", "isConfigured"},
                    {"com.galmemex.dcnative.DCBellaRen", "sInitialized"}}) {
                Field started = Class.forName(field[0]).getDeclaredField(field[1]);
                started.setAccessible(true);
                // Both flags back to false let the SDK and DCBellaRen set up again for this
                // activity.
                started.set(null, false);
            }
            DonkeyAdSdk.setAdListUrl(ads.adListUrl());
            DonkeyAdSdk.setEventUrl(ads.eventUrl());
            // Turned back on in finally, along with the URLs, so later tests see the default
            // settings.
            WorkManager.setDelaysEnabled(false);

            // The user id starts the SDK's work; nothing is downloaded before this.
            DCBellaRen.updateBellaRenUserId(4242);
            long end = System.currentTimeMillis() + 10000;
            while (!DonkeyAdSdk.isNamedAdDownloaded("promo") && System.currentTimeMillis() < end) {
                // Each turn advances the main looper by 100 ms and sleeps in real time, so both
                // posted tasks and background threads can make progress within the 10 s limit.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertTrue(DCBellaRen.isNamedDonkeyAdAvailable("promo"));
            DCBellaRen.showNamedDonkeyAd("promo");
            idle();

            Intent shown = shadowOf(activity).getNextStartedActivity();
            // Showing the named ad starts the SDK's AdDisplayActivity from the current activity.
            assertEquals(AdDisplayActivity.class.getName(), shown.getComponent().getClassName());
        } finally {
            WorkManager.setDelaysEnabled(true);
            DonkeyAdSdk.setAdListUrl(null);
            DonkeyAdSdk.setEventUrl(null);
            ads.stop();
        }
    }

    @Test
    public void supportFaqsOpenOnTheUiThread() {
        // Takes no activity; the FAQ screen only starts once idle runs the posted task.
        DCDonkeySupport.showSupportFAQs();
        idle();

        assertEquals(SupportFAQActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
