// Stand-in for a shrinker-outlined BiometricPrompt.Builder call (obfuscated androidx.lifecycle.I_2):
// asks for confirmation after a passive biometric, the platform default.
package androidx.lifecycle;

import android.hardware.biometrics.BiometricPrompt;

public class I_2 {
    public static BiometricPrompt.Builder g(BiometricPrompt.Builder builder) {
        return builder.setConfirmationRequired(true);
    }
}
