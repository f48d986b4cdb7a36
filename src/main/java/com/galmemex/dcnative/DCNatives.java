/*
 * Static bridge between native code and the Android side of the app, with every member static and
 * no instances created. It writes timestamped logs to standard output. It manages one on-screen
 * keyboard, which is created lazily by initNativeKeyboard or showNativeKeyboard, attaches its
 * EditText to the view tree, and forwards typing back through native callbacks; the other keyboard
 * methods do nothing until it exists. It runs biometric prompts whose outcome goes back through
 * nativeBiometricResult, and it reports device details. It stores a login token in preferences
 * encrypted with Tink keysets wrapped by an Android keystore key, and it converts images to PNG
 * bytes and builds random alphanumeric strings.
 */
package com.galmemex.dcnative;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.daead.AesSivKeyManager;
import com.google.crypto.tink.daead.DeterministicAeadWrapper;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.KeyGenerator;

import securestore.EncryptedPrefs;
import securestore.MasterKeyLock;

public class DCNatives {
    private static final String PREFS_NAME = "secure_prefs";
    private static final String TOKEN_KEY = "LoginToken";
    public static final boolean DEBUG = false;
    /**
     * Shared by every dcLog call and guarded there by locking on itself; the pattern gives the
     * time of day to the millisecond with no date, for example 14:03:07.042.
     */
    static final SimpleDateFormat _formatter = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Prints to standard output with a fixed "java: " prefix, so a tagged call prints a line like
     * "java: 14:03:07.042 (DCNatives) > initNativeKeyboard called".
     */
    public static void dcLog(String string){
        String time;
        // SimpleDateFormat is not thread-safe, and the log is called from several threads.
        synchronized (_formatter) { time = _formatter.format(new Date()); }
        System.out.println("java: " + time + " " + string);
    }

    /**
     * Wraps the tag in parentheses and adds " > " before the text, then takes the untagged path
     * for the timestamp.
     */
    public static void dcLog(String which, String string){
        dcLog("(" + which + ") > " + string);
    }

    /**
     * Builds the top-level exception's class name and message, then one tab-indented "at" line per
     * stack frame; chained causes are not appended, and a null message prints as the text "null".
     */
    public static String exceptionToString(Exception e) {
        StringBuffer buffer = new StringBuffer(500);

        StackTraceElement[] elements = e.getStackTrace();
        buffer.append(e.getClass().getName() + ": " + e.getMessage() + "\n");

        StackTraceElement element;
        for (int i = 0, n = elements.length; i < n; i++) {
            element = elements[i];
            buffer.append("\t at " + element.toString() + "\n");
        }

        return buffer.toString();
    }

    // Native keyboard instance
    private static DCNativeKeyboard s_nativeKeyboard = null;

    // Initialize the native keyboard
    public static void initNativeKeyboard(Activity activity) {
        dcLog("DCNatives", "initNativeKeyboard called");

        // Only the first call creates and attaches the keyboard, so later calls with another
        // activity keep the instance bound to the first one.
        if (s_nativeKeyboard == null) {
            s_nativeKeyboard = new DCNativeKeyboard(activity);

            // Find Qt's content view hierarchy
            try {
                // First try to find Qt's layout in the window
                ViewGroup qtLayout = findQtContentView(activity);

                // A layout found by class-name search is preferred; the window's standard content
                // view is used only when none matches.
                if (qtLayout != null) {
                    // If we found the Qt layout, add our EditText to it
                    qtLayout.addView(s_nativeKeyboard.getEditText());
                    dcLog("DCNatives", "Native keyboard EditText added to Qt's content view: " +
                            qtLayout.getClass().getSimpleName());

                    // Log position and size for debugging
                    dcLog("DCNatives", "Qt content view bounds: " +
                            qtLayout.getLeft() + "," + qtLayout.getTop() +
                            " size: " + qtLayout.getWidth() + "x" + qtLayout.getHeight());
                } else {
                    // Fallback to standard content view if Qt layout not found
                    ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                    if (contentView != null) {
                        contentView.addView(s_nativeKeyboard.getEditText());
                        dcLog("DCNatives", "Native keyboard EditText added to standard content view");

                        // Log position and size for debugging
                        dcLog("DCNatives", "Standard content view bounds: " +
                                contentView.getLeft() + "," + contentView.getTop() +
                                " size: " + contentView.getWidth() + "x" + contentView.getHeight());
                    } else {
                        dcLog("DCNatives", "ERROR: Could not find any root view to add EditText");
                    }
                }
            } catch (Exception e) {
                dcLog("DCNatives", "ERROR adding EditText to view: " + e.getMessage());
            }

            dcLog("DCNatives", "Native keyboard created");
        }
    }

    // Helper method to find Qt's content view
    private static ViewGroup findQtContentView(Activity activity) {
        try {
            // Start from the root view
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();

            // Look for Qt-specific view classes that contain "Qt" in their name
            return findQtLayoutRecursive(rootView);

        } catch (Exception e) {
            dcLog("DCNatives", "Error finding Qt content view: " + e.getMessage());
            return null;
        }
    }

    // Recursively search for a Qt layout view
    private static ViewGroup findQtLayoutRecursive(ViewGroup viewGroup) {
        // Check if this viewGroup is a Qt view
        String className = viewGroup.getClass().getSimpleName();

        // The match is case-sensitive and needs both substrings in the simple class name, so a
        // class named QtLayout matches while QtSurface does not.
        if (className.contains("Qt") && className.contains("Layout")) {
            // Found a Qt layout
            dcLog("DCNatives", "Found Qt layout: " + className);
            return viewGroup;
        }

        // Check children
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Leaf views cannot hold an EditText, so only child groups are searched.
            if (child instanceof ViewGroup) {
                ViewGroup result = findQtLayoutRecursive((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    // Show the native keyboard with specific parameters from Qt
    public static void showNativeKeyboard(Activity activity, String initialText,
                                          String placeholder, int inputType) {
        // Initialize if needed
        if (s_nativeKeyboard == null) {
            // After this call s_nativeKeyboard is non-null even if attaching its EditText failed,
            // so the show call below does not hit a null instance.
            initNativeKeyboard(activity);
        }

        // Show the keyboard with parameters from Qt
        s_nativeKeyboard.show(initialText, placeholder, inputType, new DCNativeKeyboard.TextChangeCallback() {
            @Override
            public void onTextChanged(String text, int cursorPosition) {
                // Call native method to update Qt with text change
                nativeKeyboardTextChanged(text, cursorPosition);
            }

            @Override
            public void onEnterPressed() {
                // Call native method to notify Qt about Enter key press
                nativeKeyboardEnterPressed();
            }
        });
    }

    // Hide the native keyboard
    public static void hideNativeKeyboard() {
        // Calls made before the keyboard exists are ignored rather than creating it.
        if (s_nativeKeyboard != null) {
            s_nativeKeyboard.hide();
        }
    }

    // Update text and cursor position in the native keyboard
    public static void setNativeKeyboardText(String text, int cursorPosition) {
        // Ignored until showNativeKeyboard or initNativeKeyboard has created the keyboard.
        if (s_nativeKeyboard != null) {
            s_nativeKeyboard.setText(text, cursorPosition);
        }
    }

    // Synchronize text and hint to the native keyboard
    public static void syncTextToNativeKeyboard(String text, String hint) {
        // Ignored until the keyboard exists.
        if (s_nativeKeyboard != null) {
            s_nativeKeyboard.syncText(text, hint);
        }
    }

    // Native callbacks to Qt
    private static native void nativeKeyboardTextChanged(String text, int cursorPosition);
    private static native void nativeKeyboardEnterPressed();
    /**
     * The public callbacks can be called from other Java classes, while text and Enter events are
     * sent only from inside this class.
     */
    public static native void nativeKeyboardHeightChanged(int height);
    public static native void nativeKeyboardHidden();
    private static native void nativeBiometricResult(boolean success, String errorMessage);

    // Biometric authentication cancellation signal
    private static CancellationSignal s_biometricCancel = null;

    /**
     * The same authenticators for the availability check and the prompt. DEVICE_CREDENTIAL lets
     * the prompt go without a negative button.
     */
    private static final int BIOMETRIC_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    // Check if biometric authentication is available on this device
    public static boolean isBiometricAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
                BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
                if (biometricManager != null) {
                    // Only BIOMETRIC_SUCCESS counts as available; any other status code, such as
                    // no enrolled biometric or credential, gives false.
                    int result = biometricManager.canAuthenticate(BIOMETRIC_AUTHENTICATORS);
                    return result == BiometricManager.BIOMETRIC_SUCCESS;
                }
            }
            return false; // Below API 30 or manager unavailable
        } catch (Exception e) {
            dcLog("DCNatives", "Error in DCNatives.isBiometricAvailable: " + e);
            return false;
        }
    }

    // Start biometric authentication flow
    public static void authenticateBiometric(final Activity activity, final String title, final String subtitle) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Below API 30
                // Fallback: report unavailable
                nativeBiometricResult(false, "unavailable");
                return;
            }

            // Build and show the BiometricPrompt on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null title becomes an empty string, and setConfirmationRequired asks
                        // the user to confirm after a passive biometric match.
                        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                                .setTitle(title != null ? title : "")
                                .setAllowedAuthenticators(BIOMETRIC_AUTHENTICATORS)
                                .setConfirmationRequired(true);
                        // An empty or null subtitle is left unset rather than shown blank.
                        if (subtitle != null && subtitle.length() > 0) {
                            builder.setSubtitle(subtitle);
                        }

                        BiometricPrompt prompt = builder.build();

                        // Create cancellation signal
                        s_biometricCancel = new CancellationSignal();

                        // Callbacks run on the activity's main executor, so the native result
                        // calls come from the main thread.
                        prompt.authenticate(s_biometricCancel, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                nativeBiometricResult(true, "");
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                nativeBiometricResult(false, "error:" + errorCode);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // Called when user fails, may be retried; do nothing here
                            }
                        });
                    } catch (Exception e) {
                        dcLog("DCNatives", "Error in DCNatives.authenticateBiometric.run: " + e);
                        nativeBiometricResult(false, "exception");
                    }
                }
            });
        } catch (Exception e) {
            dcLog("DCNatives", "Error in DCNatives.authenticateBiometric: " + e);
            nativeBiometricResult(false, "exception");
        }
    }

    // Public methods for device information
    public static String getDeviceLocale() {
        // Joins language and country with an underscore, for example "en_US"; an empty country
        // gives "en_".
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }


    // Get encrypted preferences for secure token storage
    private static SharedPreferences getEncryptedPreferences(Context context) throws IOException, GeneralSecurityException {
        context.getApplicationContext();
        
        // The alias is fixed, so every call refers to the same keystore entry and reuses the key
        // once it has been generated.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .setKeySize(256)
            .build();
            
        // Add null check for keyGenParameterSpec
        if (keyGenParameterSpec == null) {
            throw new NullPointerException("KeyGenParameterSpec was null after build() check");
        }

        // Validate the master key specification
        if (keyGenParameterSpec.getKeySize() != 256) {
            String message = "invalid key size, want 256 bits got " + keyGenParameterSpec.getKeySize() + " bits";
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keyGenParameterSpec.getBlockModes(), new String[]{"GCM"})) {
            String message = "invalid block mode, want GCM got " + Arrays.toString(keyGenParameterSpec.getBlockModes());
            throw new IllegalArgumentException(message);
        }
        if (keyGenParameterSpec.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) {
            String message = "invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keyGenParameterSpec.getPurposes();
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keyGenParameterSpec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
            String message = "invalid padding mode, want NoPadding got " + Arrays.toString(keyGenParameterSpec.getEncryptionPaddings());
            throw new IllegalArgumentException(message);
        }
        if (keyGenParameterSpec.isUserAuthenticationRequired() && keyGenParameterSpec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        
        String keystoreAlias = keyGenParameterSpec.getKeystoreAlias();
        // Create the master key in the Android keystore if it does not exist yet
        synchronized (MasterKeyLock.lock) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before it is queried; the AndroidKeyStore provider takes
            // no input stream here.
            keyStore.load(null);
            if (!keyStore.containsAlias(keystoreAlias)) {
              try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();
              } catch (ProviderException e) {
                String message = e.getMessage();
                throw new GeneralSecurityException(message, e);
              }
            }
          }

        // Register the cipher implementations used by the encrypted preferences
        // The registrations run before any keyset is built or any primitive is requested below.
        DeterministicAeadWrapper.register();
        if (!TinkFipsUtil.useOnlyFips()) {
            AesSivKeyManager.register(true);
        }
        AeadConfig.register();
        
        Context applicationContext = context.getApplicationContext();
        AndroidKeysetManager.Builder keyBuilder = new AndroidKeysetManager.Builder();
        keyBuilder.withKeyTemplate(KeyTemplates.get("AES256_SIV"));
        // A null application context is rejected before any keyset is read from or written to
        // preferences.
        if (applicationContext == null) {
          throw new IllegalArgumentException("need an Android context");
        }
        // The keyset lives under its own entry inside PREFS_NAME, next to the encrypted entries,
        // wrapped by the keystore master key.
        keyBuilder.withSharedPref(applicationContext, "__androidx_security_crypto_encrypted_prefs_key_keyset__", PREFS_NAME);
        String keyUri = "android-keystore://" + keystoreAlias;
        if (!keyUri.startsWith("android-keystore://")) {
          throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        keyBuilder.withMasterKeyUri(keyUri);
        // Building reads the stored keyset or, if none is stored, generates one from the template
        // and saves it encrypted under the master key URI.
        AndroidKeysetManager keyStorage = keyBuilder.build();
        KeysetHandle keyHandle;
        synchronized (keyStorage) {
            keyHandle = keyStorage.getKeysetHandle();
        }
        AndroidKeysetManager.Builder valueBuilder = new AndroidKeysetManager.Builder();
        valueBuilder.withKeyTemplate(KeyTemplates.get("AES256_GCM"));
        // A second, separate keyset entry in the same file holds the AES256_GCM key.
        valueBuilder.withSharedPref(applicationContext, "__androidx_security_crypto_encrypted_prefs_value_keyset__", PREFS_NAME);
        String valueUri = "android-keystore://" + keystoreAlias;
        if (!valueUri.startsWith("android-keystore://")) {
          throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        valueBuilder.withMasterKeyUri(valueUri);
        AndroidKeysetManager valueStorage = valueBuilder.build();
        KeysetHandle valueHandle;
        synchronized (valueStorage) {
            valueHandle = valueStorage.getKeysetHandle();
        }
        // The deterministic cipher gives the same ciphertext for the same input, while the regular
        // AEAD cipher does not.
        DeterministicAead deterministicCipher = keyHandle.getPrimitive(DeterministicAead.class);
        Aead aeadCipher = valueHandle.getPrimitive(Aead.class);
        // The file is opened in private mode; EncryptedPrefs wraps this raw instance together with
        // both ciphers.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new EncryptedPrefs(sharedPreferences, aeadCipher, deterministicCipher);
    }

    public static void storeToken(Context context, String token) throws IOException, GeneralSecurityException {
        // Any failure to set up the keys is thrown to the caller before anything is written.
        SharedPreferences prefs = getEncryptedPreferences(context);
        dcLog("DCNative", "storeToken");
        // apply() returns before the write reaches disk.
        prefs.edit().putString(TOKEN_KEY, token).apply();
    }

    public static String retrieveToken(Context context) throws IOException, GeneralSecurityException {
        SharedPreferences prefs = getEncryptedPreferences(context);
        // A missing token comes back as an empty string, not null.
        String token = prefs.getString(TOKEN_KEY, "");
        dcLog("DCNative", "retrieveToken");
        return token;
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored by the compressor.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] getBytesFromBundle(Bundle extras) {
        Bitmap imageBitmap;

        // From API 34 the class-checked getParcelable overload is used; older versions fetch the
        // value untyped and keep it only if it is a Bitmap, otherwise null.
        if(Build.VERSION.SDK_INT >= 34){
            imageBitmap = extras.getParcelable("data", Bitmap.class);
        }else{
            Object parcelable = extras.getParcelable("data");
            imageBitmap = Bitmap.class.isInstance(parcelable) ? (Bitmap)parcelable : null;
        }

        return getBytesFromBitmap(imageBitmap);
    }

    public static byte[] getBytesFromUri(Uri uri) throws IOException {
        // The application context is used because this static method has no activity, and
        // openInputStream throws FileNotFoundException, an IOException, for an unreadable URI.
        ContentResolver content = DCApplication.getContext().getContentResolver();
        // The stream is closed even when the data cannot be decoded or compressed.
        try (InputStream stream = content.openInputStream(uri)) {
            // The image is decoded fully and then re-encoded as PNG, whatever its original format.
            Bitmap imageBitmap = BitmapFactory.decodeStream(stream);
            return getBytesFromBitmap(imageBitmap);
        }
    }

    /**
     * 62 characters: 10 digits, 26 lowercase letters and 26 uppercase letters.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Each position takes an independent uniform index from 0 to 61 with a new Random per call; a
     * length of 0 gives an empty string, and a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String generateRandomString(int length){
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);

        for(int i = 0; i < length; i++) {
            int randomIndex = random.nextInt(ALLOWED_CHARACTERS.length());
            char randomChar = ALLOWED_CHARACTERS.charAt(randomIndex);
            sb.append(randomChar);
        }

        return sb.toString();
    }

}
