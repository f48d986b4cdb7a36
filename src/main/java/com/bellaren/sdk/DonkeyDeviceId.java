package com.bellaren.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Generador y persistencia del identificador de dispositivo.
 * No usa ANDROID_ID ni instrumentación de publicidad.
 */
public final class DonkeyDeviceId {

    private static final String PREFS_NAME = "bellaren_sdk";
    private static final String PREF_KEY = "donkey_device_id";

    private static volatile String cached;

    private DonkeyDeviceId() {
        // Utility class
    }

    /**
     * Obtiene o crea un device id persistente en {@link SharedPreferences}.
     *
     * @param context contexto de la aplicación o actividad
     * @return identificador único generado una sola vez por instalación
     */
    public static String getOrCreate(Context context) {
        // Fast path: the volatile cached value avoids locking after the first call.
        String existing = cached;
        if (existing != null) {
            return existing;
        }

        synchronized (DonkeyDeviceId.class) {
            // Checked again under the lock so two first callers cannot each create a different id.
            if (cached != null) {
                return cached;
            }

            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(PREF_KEY, null);
            // A null or blank stored value is treated as missing and replaced with a new random
            // UUID.
            if (stored == null || stored.trim().isEmpty()) {
                stored = UUID.randomUUID().toString();
                // apply() persists in the background; the id is cached in memory right away.
                prefs.edit().putString(PREF_KEY, stored).apply();
            }

            cached = stored;
            return cached;
        }
    }
}
