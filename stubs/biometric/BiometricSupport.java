// Stand-in for androidx.biometric's API 30 helpers (obfuscated biometric.BiometricSupport): the same
// authenticators for the availability check and the prompt. DEVICE_CREDENTIAL lets the prompt go
// without a negative button.
package biometric;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

public class BiometricSupport {
    static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    public static int canAuthenticate(BiometricManager manager) {
        return manager.canAuthenticate(AUTHENTICATORS);
    }

    public static BiometricPrompt.Builder configure(BiometricPrompt.Builder builder) {
        return builder.setAllowedAuthenticators(AUTHENTICATORS);
    }
}
