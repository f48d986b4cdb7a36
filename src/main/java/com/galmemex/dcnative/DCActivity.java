/*
 * Hosts the Qt activity and connects it to Android and SDK services. Lifecycle callbacks feed
 * Singular session timing and pull push payloads out of the current intent. Public methods give
 * the native side device data, sharing, rating, vibration and fullscreen control. Push payloads go
 * through handlePush, which keeps the latest one in a static field until logonDone sets bLogonDone
 * and emits it. Permission results and the native-ready signal are all posted onto one main-looper
 * handler that feeds a shared static PushPermissionState. Singular deep links become a JSON
 * payload that is stored on the activity and sent to native code, and the advertising ID and
 * device name are computed once and cached in fields.
 */
package com.galmemex.dcnative;

import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerImpl;
import com.google.android.play.core.review.ReviewServiceClient;

import com.singular.sdk.ShortLinkHandler;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import com.singular.sdk.internal.ReferrerLinkRequest;
import com.singular.sdk.internal.ReferrerLinkService;
import com.singular.sdk.internal.SessionManager;
import com.singular.sdk.internal.SingularInstance;
import com.singular.sdk.internal.Utils;

import com.jaredrummler.android.device.DeviceDatabase;
import com.jaredrummler.android.device.DeviceName;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import com.bellaren.sdk.DonkeyAdSdk;
import com.galmemex.dcfirebase.DCFirebase;
import com.galmemex.dcfirebase.DCFirebaseMessagingService;
import com.galmemex.dcfirebase.FCMUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logon flag, pending push and permission state are static, so they outlive any single
 * instance of the activity. The deep-link payload, the cached IDs, the device name and the review
 * objects belong to the instance.
 */
public class DCActivity extends org.qtproject.qt.android.bindings.QtActivity {

    /**
     * Starts empty and is replaced by the JSON built in the deep-link resolver of
     * handleSingularDeepLink. getDeepLinkPayload returns it, so the payload stays readable after
     * AppForwardingReceived fails with UnsatisfiedLinkError.
     */
    private String deepLinkPayload = "";

    /**
     * Set only by logonDone and never cleared in this class. While it is false, handlePush stores
     * payloads instead of emitting them.
     */
    private static boolean bLogonDone = false;

    /**
     * Holds only the most recent payload that arrived before logon, because a later handlePush
     * call overwrites it. logonDone clears it after emitting it.
     */
    private static String pendingPush = null;
    private boolean bConsumablePushIntent;

    /**
     * These are implemented in native code. Calling one before its native side is bound throws
     * UnsatisfiedLinkError, which the deep-link resolver catches for AppForwardingReceived.
     */
    private static native void RoomLinkGenerated(String url);
    private static native void ShareTokenGenerated(String token);
    private static native void AppForwardingReceived(String json);

    /**
     * logonDone passes this request code and onRequestPermissionsResult matches it, so both must
     * use the same value for the result to reach pushPermissionChange.
     */
    public static final int REQUEST_PUSH_PERMISSION = 22;
    /**
     * Every permission update and the native-ready runnable are posted to this main-looper
     * handler, so they run on the UI thread in the order they were posted.
     */
    private static final Handler pushPermissionHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by all instances. It receives permission updates through update() and the ready
     * signal through nativeReady(), both on the main thread.
     */
    private static final PushPermissionState pushPermissionState = new PushPermissionState(new PushRegistrationListener());

    /**
     * Both are set by showRating. reviewInfo is filled only when the review-flow request succeeds.
     */
    ReviewManager manager;
    ReviewInfo reviewInfo;
    private SingularConfig singularConfig;

    /**
     * Stays empty until getPrettyDeviceName resolves it once; later calls return this cached
     * value.
     */
    private String deviceName = "";

    // Cached advertising ID; adIDFetchStarted is guarded by {@code this}, see getAdID().
    private volatile String cachedAdID = null;
    /**
     * The first getAdID call that misses the cache sets this under the instance lock, so each
     * instance starts at most one fetch thread.
     */
    private boolean adIDFetchStarted = false;

    /**
     * Posts onto the same handler as permission updates, so an update posted earlier runs before
     * the deferred runnable.
     */
    public static void setNativeLibraryReady() {
        pushPermissionHandler.post(new DeferredActivityRunnable());
    }

    /**
     * On API 33 and later, the system back dispatcher gets a callback that synthesizes a back key
     * press. A back gesture then reaches the same key handling as the hardware key. A failed
     * registration is only logged.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
            try {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> sendBackKey());
            } catch (Throwable e) {
                DCNatives.dcLog("DCActivity", "Back callback registration failed: " + e);
            }
        }
    }

    /**
     * May be called from any thread; the state change itself always runs on the main looper.
     */
    public static void pushPermissionChange(boolean granted) {
        pushPermissionHandler.post(() -> pushPermissionState.update(granted));
    }

    /**
     * Tells the shared permission state that the native side is ready.
     */
    static void runDeferred() {
        pushPermissionState.nativeReady();
    }

    /**
     * Converts the flag to "1" or "0" before handing it to
     * DCFirebaseMessagingService.PushPermission.
     */
    static void deliverPushPermission(boolean granted) {
        DCFirebaseMessagingService.PushPermission(granted ? "1" : "0");
    }
    
    /**
     * Dispatches a down and an up KEYCODE_BACK event with the same timestamp, so the activity's
     * key handling sees one complete press.
     */
    private void sendBackKey()
    {
        long downTime = SystemClock.uptimeMillis();
        dispatchKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        dispatchKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * Runs super.onCreate first, then the window, context, keyboard and back setup, the ad and
     * Singular initialization, and finally the FCM token request. DCApplication.setContext(this)
     * matters later: the deep-link resolver casts the stored context back to DCActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DCNatives.dcLog("DCActivity", "DCActivity: onCreate");
        super.onCreate(savedInstanceState);

        setFullscreen(true);

        DCApplication.setContext(this);
        DCNatives.initNativeKeyboard(this);

        registerBackCallback();

        // Named-ads mode is set before DCBellaRen.ensureInit(), so the setting is already in place
        // when that initialization runs.
        DonkeyAdSdk.setNamedAdsOnly(true);
        DCBellaRen.ensureInit();

        DCFirebase.initSingular(this);

        try {
            DCNatives.dcLog("DCActivity", "try get token...");

            // The same token task gets two PushRegistrationListener instances, one as success
            // listener and one as completion listener. If getInstance or getToken throws, the
            // error is logged and onCreate still completes.
            Task<String> pushToken  = FirebaseMessaging.getInstance().getToken();
            pushToken.addOnSuccessListener(new PushRegistrationListener());
            pushToken.addOnCompleteListener(new PushRegistrationListener());
        }
        catch (Throwable e) {
            DCNatives.dcLog("DCActivity","Exception getToken FirebaseMessaging: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the extras of the stored intent on every resume. onNewIntent replaces that intent, so
     * a push intent delivered while the activity is running is also evaluated here.
     */
    @Override
    public void onResume()
    {
        DCNatives.dcLog("DCActivity", "DCActivity: onResume");

        super.onResume();
        try
        {
            // Session updates run only when Singular.isInitialized() holds. Any failure is passed to Utils.logException() so
            // the lifecycle call still completes.
            if (Singular.isInitialized()) {
                SingularInstance singular = Singular.singular;
                long now = Utils.getCurrentTimeMillis();
                SessionManager session = singular.sessionManager;
                if (session != null)
                    session.onEnterForeground(now);
            }
        }
        catch (Throwable e) {
            Utils.logException(e);
        }

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            DCNatives.dcLog("DCActivity", "Bundle is filled");
            evaluateBundle(bundle);
        }
        else{
            DCNatives.dcLog("DCActivity", "Bundle is null");
        }
    }

    /**
     * Mirrors onResume by calling onExitForeground. Any Throwable goes to Utils.logException, so
     * pausing always completes.
     */
    @Override
    public void onPause()
    {
        DCNatives.dcLog("DCActivity", "DCActivity: onPause");
        super.onPause();

        try
        {
            if (Singular.isInitialized()) {
                SingularInstance singular = Singular.singular;
                long now = Utils.getCurrentTimeMillis();
                singular.sessionManager.onExitForeground(now);
            }
        }
        catch (Throwable e) {
            Utils.logException(e);
        }
    }

    @Override
    public void onNewIntent(Intent newIntent){
        DCNatives.dcLog("DCActivity", "DCActivity: onNewIntent");

        // The new intent replaces the stored one before super.onNewIntent runs, so the next
        // onResume evaluates the extras of the intent that just arrived.
        if (newIntent != null) {
            Bundle newExtras = newIntent.getExtras(); // may be non-null
            Intent currentIntent = getIntent();
            if (currentIntent != null && newExtras != null) currentIntent.putExtras(newExtras);
            setIntent(newIntent);
        }
        super.onNewIntent(newIntent);
    }

    /**
     * Only logs the request code, the result and whether data came back, then defers to the
     * superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DCNatives.dcLog("DCActivity","Android onActivityResult for requestCode: "+requestCode+" and result: "+resultCode+" with data "+(data != null ? "yes" : "no"));
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the push request code with a non-empty result is handled, so a dismissed dialog that
     * yields an empty grantResults array changes nothing. Only the first entry is checked, which
     * matches the single permission that logonDone requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PUSH_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pushPermissionChange(true);
                DCNatives.dcLog("DCActivity", "NOTIFICATIONS GRANTED");
            } else {
                pushPermissionChange(false);
                DCNatives.dcLog("DCActivity", "NOTIFICATIONS NOT GRANTED");
            }
        }
    }

    /**
     * Called once logon is complete. On API 33 and later it requests POST_NOTIFICATIONS unless the
     * permission is already granted; the answer then arrives later through
     * onRequestPermissionsResult. On older versions the current notification setting is reported
     * at once. It then marks logon done and flushes the single pending push.
     */
    public void logonDone(String language) {
        DCNatives.dcLog("DCActivity", "logonDone " + language);
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_PUSH_PERMISSION);
            } else {
                pushPermissionChange(true);
            }
        } else {
            // Below API 33 there is no runtime notification permission, so the app's notification
            // switch is read through the compat class's API 24 helper.
            pushPermissionChange(NotificationManagerCompat.Api24Impl.areNotificationsEnabled(new NotificationManagerCompat(this).mNotificationManager));
        }
        // bLogonDone is set before the flush, so any handlePush call arriving afterwards emits
        // directly instead of storing the payload.
        bLogonDone = true;
        if (pendingPush != null) {
            DCNatives.dcLog("We have a pending push!");
            emitPush(pendingPush, "background");
            pendingPush = null;
        }
    }

    /**
     * Forwards the payload and mode to DCFirebaseMessagingService.PushReceived, with a log line
     * before and after the call.
     */
    static private void emitPush(String payload, String mode)
    {
        DCNatives.dcLog("DCActivity", "emitting PushReceived for " + payload + " in " + mode);
        DCFirebaseMessagingService.PushReceived(payload, mode);
        DCNatives.dcLog("DCActivity", "emitted PushReceived");
    }

    /**
     * Only the "json" extra is used. DCDonkeySupport gets the first look, and when it returns true
     * the push is not forwarded. In both cases the extra is removed from the intent, so the next
     * onResume does not deliver the same push again.
     */
    private void evaluateBundle(Bundle bundle)
    {
        DCNatives.dcLog("DCActivity", "evaluating Bundle");

        if (bundle != null && bundle.containsKey("json")){
            if (DCDonkeySupport.handleTappedPush(bundle.getString("json"))) {
                getIntent().removeExtra("json");
                return;
            }
            handlePush(bundle.getString("json"), "background");
            getIntent().removeExtra("json");
        }
    }

    /**
     * Only logs: the token when the task succeeded, otherwise the task's exception.
     */
    static void handleTaskComplete(Task<String> task) {
        if (task.isSuccessful()) {
            DCNatives.dcLog("DCActivity", "onComplete token received: " +task.getResult());
        } else {
            DCNatives.dcLog("DCActivity", "onComplete token invalid! isSuccessfull: " + task.isSuccessful() + "\nException: " + task.getException());
        }
    }

    /**
     * Logs the token and saves it through FCMUtil with the application context. getToken reads the
     * token back through FCMUtil.getToken.
     */
    static void handleTaskSuccess(String token) {
        DCNatives.dcLog("DCActivity", "onSuccess token received: " +token);
        FCMUtil.saveToken(DCApplication.getApplication(), token);
    }

    /**
     * Example: two pushes arrive before logon. pendingPush keeps only the second one, and
     * logonDone emits it in "background" mode, whatever mode was passed here.
     */
    public static void handlePush(String payload, String mode) {
        if (bLogonDone) {
            emitPush(payload, mode);
        } else {
            pendingPush = payload;
        }
    }

    /**
     * Prepares the given SingularConfig for deep links. It installs a link callback, adds a
     * default DDL handler when none is set, sets a 10-second short-link timeout and copies in the
     * launch intent's data. It does not start Singular; the callback runs later, when Singular
     * resolves a link. Errors during setup are only logged.
     */
    static public void handleSingularDeepLink(SingularConfig config, Activity activity) {
        DCNatives.dcLog("DCActivity", "Evaluating Singular deep link");
        try
        {
            final Intent intent = activity.getIntent();
            // Every resolution is first forwarded to DonkeyAdSdk, even one with an empty link;
            // only a non-empty deep link leads to a payload.
            SingularLinkHandler listener = new SingularLinkHandler() {
                @Override
                public void onResolved(SingularLinkParams result) {
                    String deepLink = result.deeplink;
                    String passthrough = result.passthrough;
                    boolean isDeferred = result.isDeferred;

                    DCNatives.dcLog("Singular", "Resolved deep link: " + deepLink + " passthrough: " + passthrough + " isDeferred: " + isDeferred);

                    // Forward the resolved link and raw passthrough to the DonkeyAd SDK
                    try {
                        com.bellaren.sdk.DonkeyAdSdk.handleSingularLink(deepLink, passthrough);
                    } catch (Throwable t) {
                        DCNatives.dcLog("Singular", "donkey_ih forward failed: " + t.getMessage());
                    }

                    // Check if the deep link is valid (non-null, non-empty)
                    if (deepLink != null && !deepLink.isEmpty()) {
                        // Construct full JSON payload
                        JSONObject fullPayload = new JSONObject();
                        try {
                            fullPayload.put("deeplink", deepLink);
                            fullPayload.put("isDeferred", isDeferred);
                            if (passthrough != null && !passthrough.isEmpty()) {
                                try {
                                    // Try parsing passthrough as JSON to embed it as an object
                                    JSONObject passthroughObj = new JSONObject(passthrough);
                                    fullPayload.put("passthrough", passthroughObj); // Embed as JSON object
                                } catch (JSONException e) {
                                    // If passthrough isn't valid JSON, embed it as a string
                                    fullPayload.put("passthrough", passthrough);
                                }
                            } // If passthrough is null or empty, it's omitted from JSON
                        } catch (JSONException e) {
                            DCNatives.dcLog("Singular", "Error constructing deep link JSON payload: " + e.toString());
                            // Proceed without the full payload if construction fails
                        }

                        // If building the JSON failed partway, fullPayload still holds the fields
                        // added before the error, and that partial JSON is stored and sent.
                        String jsonPayload = fullPayload.toString();
                        DCNatives.dcLog("Singular", "Evaluated deep link payload: " + jsonPayload);

                        // Get the DCActivity context using DCApplication's static method
                        DCActivity dcActivity = (DCActivity) DCApplication.getContext();
                        if (dcActivity != null) {
                            dcActivity.setDeepLinkPayload(jsonPayload); // Set the full JSON payload
                        }

                        // Forward the payload to the native layer
                        try {
                            // An UnsatisfiedLinkError here means the native method is not bound
                            // yet, so the payload then lives only in deepLinkPayload.
                            DCActivity.AppForwardingReceived(jsonPayload);
                        }
                        catch (UnsatisfiedLinkError e)
                        {
                            DCNatives.dcLog("Singular", "Native not ready, deep link payload is evaluated after logon");
                        }
                    } else {
                        DCNatives.dcLog("Singular", "No valid deep link found");
                    }
                }
            };

            if (config.ddlHandler == null) {
                // A default is created only when none was set, so an existing config.ddlHandler is kept.
                config.ddlHandler = new SingularConfig.DDLHandler();
            }
            config.linkCallback = listener;
            config.shortlinkTimeoutSec = 10L;

            // config.singularLink receives the intent data even when the action is not ACTION_VIEW. config.isOpenedWithDeepLink
            // is set only when both hold.
            if (intent != null && (config.singularLink = intent.getData()) != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                config.isOpenedWithDeepLink = true;
            }
        }
        catch (Exception e) {
            DCNatives.dcLog("DCActivity","Singular exception: "+e.toString());
        }
    }

    /**
     * Builds a long referrer link from baseLink, asks the Singular shorten_link endpoint to
     * shorten it on a background thread, and passes a successful short link to shareLink. Failures
     * after the input checks are reported through the callback's onError, which only logs.
     */
    public void createShortLink(String referrerId, String referrerName, String title, String message, String baseLink, String args) {
        DCNatives.dcLog("DCActivity", "Creating short link for referrerId: " + referrerId);
        // With an empty referrerId or baseLink, nothing happens and no callback is invoked. The
        // same is true when Singular.isInitialized() is false.
        if (referrerId != null && !referrerId.isEmpty() && baseLink != null && !baseLink.isEmpty()) {
            JSONObject passthrough = new JSONObject();
            // A non-empty args string becomes the base passthrough JSON. Invalid JSON is printed,
            // and the empty object is kept.
            if (args != null) {
                try {
                    if (!args.isEmpty()) {
                        passthrough = new JSONObject(args);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ShortLinkHandler callback = new ShortLinkHandler() {
                @Override
                public void onError(String error) {
                    DCNatives.dcLog("Singular", "Error creating shortLink: " + error);
                }

                @Override
                public void onSuccess(String shortLink) {
                    DCNatives.dcLog("Singular", "Created shortLink: " + shortLink);
                    // A null short link is logged but not shared.
                    if (shortLink != null) {
                        DCActivity.this.shareLink(title, message, shortLink);
                    }
                }
            };
            if (Singular.isInitialized()) {
                boolean validUrl;
                try {
                    // The base link counts as valid only when it parses as a URL with a non-blank
                    // protocol and host. Both referrer fields may be at most 256 characters, and
                    // referrerName may also be null.
                    URL url = new URL(baseLink);
                    validUrl = url.getProtocol() != null && !url.getProtocol().trim().equals("")
                            && url.getHost() != null && !url.getHost().trim().equals("");
                } catch (MalformedURLException e) {
                    validUrl = false;
                }
                if (validUrl && (referrerName == null || referrerName.length() <= 256) && referrerId.length() <= 256) {
                    String longLink;
                    try {
                        // Example: referrerName "N", referrerId "7", args {"x":1}. The base link
                        // gains referring_user_name=N, then referring_user_id=7, and then _p,
                        // which carries the passthrough JSON holding x, referring_user_name and
                        // referring_user_id. linkParams is a copy made by re-parsing the
                        // passthrough, so the passthrough object itself is not changed.
                        JSONObject linkParams = new JSONObject(passthrough.toString());
                        if (referrerName != null) {
                            linkParams.put("referring_user_name", referrerName);
                            baseLink = ReferrerLinkService.appendParamToUrl(baseLink, "referring_user_name", referrerName);
                        }
                        linkParams.put("referring_user_id", referrerId);
                        String linkWithReferrer = ReferrerLinkService.appendParamToUrl(baseLink, "referring_user_id", referrerId);
                        String linkParamsJson = linkParams.toString();
                        longLink = linkParamsJson.length() > 0 ? ReferrerLinkService.appendParamToUrl(linkWithReferrer, "_p", linkParamsJson) : linkWithReferrer;
                    } catch (JSONException e) {
                        callback.onError("Error sending request: could not unify params");
                        return;
                    }
                    try {
                        // Signed request to the Singular shorten_link endpoint
                        String query = "?a=" + SingularInstance.instance.config.apiKey;
                        String signedQuery = query + "&h=" + Utils.sha1Hash(query, SingularInstance.instance.config.secret);
                        String requestUrl = "https://sdk-api-v1.singular.net/api/v1/shorten_link" + signedQuery;
                        HashMap params = new HashMap();
                        params.put("long_link", longLink);
                        // Shut down once submitted: the request still runs, then the thread ends.
                        ExecutorService shortLinkExecutor = Executors.newSingleThreadExecutor();
                        shortLinkExecutor.execute(new ReferrerLinkRequest(requestUrl, params, callback, 2));
                        shortLinkExecutor.shutdown();
                        return;
                    } catch (Throwable e) {
                        callback.onError("Error sending request");
                        return;
                    }
                }
                // Reached when the URL or the length checks fail.
                callback.onError("Error sending request: could not validate request params");
            }
        }
    }

    /**
     * Loads the class by name and calls the first entry of its public constructors with no
     * arguments. Any failure returns null, including a missing class, a class with no public
     * constructor, or a constructor that needs arguments.
     */
    public static Object checkClass(String className) {
        try {
            final Class<?> clazz = Class.forName(className);
            final Constructor<?> ctor = clazz.getConstructors()[0];
            return ctor.newInstance();
        } catch (Exception e) {
            DCNatives.dcLog("DCActivity" , "Class " + className + " not found!");
        }

        return null;
    }

    /**
     * Finishes every activity in this task's affinity and then ends the process. The empty string
     * is returned only when an exception is caught.
     */
    public String quitApp(){
        DCNatives.dcLog("DCActivity" , "Quit App from Java!");
        try {
            finishAffinity();
            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DCFirebase.logException(e);
        }

        return "";
    }

   /**
    * Returns 0 at once while the review flow runs asynchronously. The flow is launched on this
    * activity only when the review request succeeds, and failures and completion are only logged.
    */
   public int showRating() {
       DCNatives.dcLog("DCActivity" , "Java call to display rating window...");

       Context localContext = getApplicationContext();
       if (localContext == null) {
           localContext = this;
       }

       ReviewManagerImpl reviewManager = new ReviewManagerImpl(new ReviewServiceClient(localContext));
       manager = reviewManager;

       reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
           if (task.isSuccessful()) {
               reviewInfo = task.getResult();
               manager.launchReviewFlow(this, reviewInfo)
               .addOnFailureListener(e -> {
                   DCNatives.dcLog("DCActivity" , "Rating Failed!");
               })
               .addOnCompleteListener(innerTask -> {
                   DCNatives.dcLog("DCActivity" , "Review Completed!");
               });
           }
       }).addOnFailureListener(failure -> {
           DCNatives.dcLog("DCActivity" , "In-App Request Failed!");
       });

       // Important we return an int!
       return 0;
   }

   public String getDeepLinkPayload()
   {
        return deepLinkPayload;
   }

   public void setDeepLinkPayload(String payload)
   {
        deepLinkPayload = payload;
        DCNatives.dcLog("Singular", "Payload is set to: " + payload);
   }

    /**
     * The flag is applied on the UI thread through runOnUiThread. When called from another thread,
     * 0 is returned before the flag takes effect.
     */
    public int screenLock() {
        DCNatives.dcLog("DCActivity" , "Disable Screen-Lock");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        return 0;
    }

    /**
     * From API 31 on, the default vibrator comes from VibratorManager; earlier versions use the
     * legacy vibrator service. On a device without a vibrator nothing happens, and 0 is returned
     * in either case. Otherwise it gives one 500 ms pulse at the default amplitude.
     */
    public int vibrate() {

        Vibrator vibrator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager)
                    this.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        }
        else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        return 0;
    }

    public String getToken() {
        return FCMUtil.getToken(this);
    }

    /**
     * Only the interface named wlan0 is used. Its bytes are formatted as uppercase hex pairs
     * joined by colons, so bytes 0A and 1B give "0A:1B". A missing wlan0 interface, a missing
     * hardware address or an exception all give "".
     */
    public String getWiFiMacAddres() {
        try {
            ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) {
            DCNatives.dcLog("DCActivity", "getWiFiMacAddres Failed!");
        }
        return "";
    }

    public String getAndroidID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the cached advertising identifier. The first call starts a
     * background fetch and returns "" until the identifier is available.
     *
     * @return the advertising identifier, or "" if not (yet) known.
     */
    public String getAdID() {
        // NOTE: AdID is computed once and cached.
        final String cached = cachedAdID;
        if (cached != null) {
            return cached;
        }

        // The flag is checked and set under the lock, so when two first calls race, only one
        // starts a thread and the other gets "" at once.
        synchronized (this) {
            // Already async-fetching: return "" fast, do NOT block the
            // calling thread.
            if (adIDFetchStarted) {
                return "";
            }
            adIDFetchStarted = true;
        }

        final Context appContext = getApplicationContext();
        final Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String phoneId = "";
                try {
                    // The Play services check runs first; when it fails, no ID is fetched and ""
                    // is cached. The fetch uses the application context captured before the thread
                    // started.
                    if (isGooglePlayServicesAvailable()) {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                        phoneId = adInfo.getId();
                        DCNatives.dcLog("DCActivity", "AdID: " + phoneId);
                    } else {
                        DCNatives.dcLog("DCActivity", "no play services active in Google build");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DCFirebase.logException(e);
                }

                // cachedAdID is volatile, so later getAdID calls on any thread see this value. A
                // null ID, an exception or missing Play services all cache "", and no further
                // fetch starts.
                cachedAdID = (phoneId != null) ? phoneId : "";
            }
        }, "DCAdIdFetch");
        fetchThread.start();

        return "";
    }

    /**
     * On API 30 and later, the compat controller wraps the window's own insets controller; older
     * versions use the window-based Impl26. Fullscreen hides both the status bar and the
     * navigation bar, while turning it off shows only the navigation bar again. Any exception is
     * only logged.
     */
    public void setFullscreen(boolean fullscreen)
    {
        try {
            DCNatives.dcLog("DCActivity","Setting fullscreen to " + fullscreen);

            Window window = getWindow();
            View decorView = getWindow().getDecorView();

            SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(decorView);
            WindowInsetsControllerCompat.Impl decorController;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsControllerCompat.Impl30 insetsController = new WindowInsetsControllerCompat.Impl30(window.getInsetsController(), keyboardController);
                decorController = insetsController;
                insetsController.mWindow = window;
            } else {
                decorController = new WindowInsetsControllerCompat.Impl26(window, keyboardController);
            }

            if (fullscreen) {
                decorController.hide(WindowInsetsCompat.Type.statusBars());
                decorController.hide(WindowInsetsCompat.Type.navigationBars());
            } else {
                decorController.show(WindowInsetsCompat.Type.navigationBars());
            }
        } catch (Exception e) {
            DCNatives.dcLog("DCActivity","Exception at setting to fullscreen!" + e.toString());
        }
    }

    /**
     * The text and link are joined with CRLF, and the title serves as both subject and chooser
     * title. Example: text "Join" and link L send "Join\r\nL".
     */
    public void shareLink(String title, String text, String link)
    {
        String shareText = text + "\r\n" + link;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Querying the application name.
     *
     * @return The name of the application
     */
    public String getAppName() {
        // A labelRes of 0 means the label is not a resource, so the non-localized label is used;
        // otherwise the resource string for the current locale is returned.
        final ApplicationInfo applicationInfo = getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Returns "" when the package lookup fails; the exception is also passed to
     * DCFirebase.logException.
     */
    public String getVersionName() {
        String name = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DCFirebase.logException(e);
        }
        return name;
    }

    /**
     * The long version code is cast to int, which keeps only its low 32 bits; 0 is returned when
     * the package lookup fails.
     */
    public int getVersionCode() {
        int result = 0;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            result = (int)packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DCFirebase.logException(e);
        }
        return result;
    }

    /**
     * Resolves the name once and caches it in deviceName. It starts from Build.MODEL with each
     * word capitalized. It then looks for a market name, first in the device_names preferences
     * keyed by codename:model and then in DeviceDatabase, and a database hit is written back to
     * those preferences. A market name that is found replaces the capitalized model.
     */
    public String getPrettyDeviceName() {
         if (deviceName == "") {
             DeviceName.context = getApplicationContext();
             String codename = Build.DEVICE;
             String model = Build.MODEL;

             DeviceName.DeviceInfo deviceModel = null;

             String actualDeviceName = model;
             if (!TextUtils.isEmpty(actualDeviceName)) {
                 // The first letter, and each letter after whitespace, is upper-cased; a digit
                 // does not reset the flag. For example, "pixel 7a" becomes "Pixel 7A", since the
                 // flag is still set when 'a' follows '7'.
                 StringBuilder phrase = new StringBuilder();
                 boolean next = true;
                 for (char c : actualDeviceName.toCharArray()) {
                     if (next && Character.isLetter(c)) {
                         c = Character.toUpperCase(c);
                         next = false;
                     } else if (Character.isWhitespace(c)) {
                         next = true;
                     }
                     phrase.append(c);
                 }
                 actualDeviceName = phrase.toString();
             }

             Context context = DeviceName.context;
             if (context == null) {
                 try {
                     // Reached only when DeviceName.context is null. Two hidden framework entry points are
                     // tried in turn before giving up.
                     context = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null);
                 } catch (final Exception e) {
                     try {
                         context = (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null, (Object[]) null);
                     } catch (final Exception e2) {
                         throw new RuntimeException("DeviceName must be initialized before usage.");
                     }
                 }
             }
             // A cache entry stores manufacturer, market_name, codename and model. A malformed
             // entry is ignored, and the database is queried instead.
             SharedPreferences sharedPreferences = context.getSharedPreferences("device_names", Context.MODE_PRIVATE);
             String deviceKey = codename + ":" + model;
             String deviceJson = sharedPreferences.getString(deviceKey, null);
             if (deviceJson != null) {
                 try {
                     JSONObject device = new JSONObject(deviceJson);
                     DeviceName.DeviceInfo cachedModel = new DeviceName.DeviceInfo();
                     cachedModel.manufacturer = device.getString("manufacturer");
                     cachedModel.marketName = device.getString("market_name");
                     cachedModel.codename = device.getString("codename");
                     cachedModel.model = device.getString("model");
                     deviceModel = cachedModel;
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             }
             if (deviceModel == null) {
                 // try-with-resources closes the DeviceDatabase. Any failure, including a JSON
                 // error while writing the cache, leaves deviceModel null.
                 try (DeviceDatabase resolver = new DeviceDatabase(context)) {
                     deviceModel = resolver.queryToDevice();
                     if (deviceModel != null) {
                         JSONObject deviceJsonObject = new JSONObject();
                         deviceJsonObject.put("manufacturer", deviceModel.manufacturer);
                         deviceJsonObject.put("codename", deviceModel.codename);
                         deviceJsonObject.put("model", deviceModel.model);
                         deviceJsonObject.put("market_name", deviceModel.marketName);
                         SharedPreferences.Editor editor = sharedPreferences.edit();
                         editor.putString(deviceKey, deviceJsonObject.toString());
                         editor.apply();
                     }
                 } catch (Exception e) {
                     deviceModel = null;
                     e.printStackTrace();
                 }
             }
             // When neither source gives a match, a DeviceInfo is built from Build values. Only a
             // non-null marketName in the final result replaces the capitalized model.
             if (deviceModel == null) {
                 if (Build.DEVICE.equals(codename) && Build.MODEL.equals(model)) {
                     String manufacturer = Build.MANUFACTURER;
                     deviceModel = new DeviceName.DeviceInfo(manufacturer, codename, codename, model);
                 } else {
                     deviceModel = new DeviceName.DeviceInfo(null, null, codename, model);
                 }
             }
             if (deviceModel.marketName != null) {
                 actualDeviceName = deviceModel.marketName;
             }
             deviceName =  actualDeviceName;
         }

         DCNatives.dcLog("DCActivity", "returning device name: " + deviceName);
         return deviceName;
    }

    /**
     * GoogleApiAvailability is called through reflection, and any Throwable, such as a missing
     * class, yields false. Only ConnectionResult.SUCCESS counts as available.
     */
    public boolean isGooglePlayServicesAvailable() {
        try {
            Object googleAPI = GoogleApiAvailability.class.getMethod("getInstance").invoke(null);
            Class<?>[] paramClasses = new Class<?>[1];
            paramClasses[0] = Context.class;

            Method isGooglePlayServicesAvailable = GoogleApiAvailability.class.getMethod("isGooglePlayServicesAvailable", paramClasses);
            int result = (Integer)isGooglePlayServicesAvailable.invoke(googleAPI, this);

            if (result == ConnectionResult.SUCCESS) {
                return true;
            }
        }
        catch (Throwable t) {
            DCNatives.dcLog("DCActivity","GooglePlayServices are not available");
        }

        return false;
    }

    /**
     * The size bits are masked out of screenLayout first, because the field also holds other
     * flags. The large and xlarge size classes count as tablets.
     */
    public boolean isTablet() {
        int screenLayout = getResources().getConfiguration ().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
