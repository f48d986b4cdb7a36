/*
 * Keeps three ad display and cache limits as a process-wide singleton: the constructor reads a
 * JSON string from private SharedPreferences once, updateConfiguration swaps the in-memory
 * ConfigData and persists its JSON with a timestamp, and needsRefresh checks that timestamp
 * against a thirty-minute window. Missing storage, unparsable JSON and absent fields all resolve
 * to the built-in defaults of 2, 5 and 10.
 */
package com.bellaren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration manager for adaptive caching parameters.
 * Singleton pattern with SharedPreferences persistence.
 *
 * Configuration values:
 * - minimumShowBeforeNew (default: 2)
 * - maxShowBeforeDelete (default: 5)
 * - maxCacheSize (default: 10)
 */
public class AdConfiguration {
    private static final String TAG = "AdConfiguration";

    // SharedPreferences keys
    private static final String PREFS_NAME = "bellaren_config";
    private static final String KEY_CONFIG_JSON = "config_json";
    /**
     * Stored in epoch milliseconds and absent until the first updateConfiguration, so needsRefresh
     * reads 0 and reports true before that.
     */
    private static final String KEY_LAST_UPDATE = "last_update";

    // Cache duration for configuration (30 minutes)
    private static final long CONFIG_CACHE_DURATION_MS = 30 * 60 * 1000;

    // Singleton instance
    private static AdConfiguration instance;

    // SharedPreferences for persistence
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    // Configuration data
    private ConfigData configData;

    /**
     * Configuration data model, (de)serialized as JSON.
     */
    public static class ConfigData {
        /**
         * Boxed Integer fields stay null when a key is missing from the JSON, and the getters
         * below turn null into the default; for example stored {"maxCacheSize":3} yields 2, 5 and
         * 3.
         */
        @SerializedName("minimumShowBeforeNew")
        private Integer minimumShowBeforeNew;

        @SerializedName("maxShowBeforeDelete")
        private Integer maxShowBeforeDelete;

        @SerializedName("maxCacheSize")
        private Integer maxCacheSize;

        public int getMinimumShowBeforeNew() {
            return minimumShowBeforeNew != null ? minimumShowBeforeNew : DEFAULT_MINIMUM_SHOW_BEFORE_NEW;
        }

        public int getMaxShowBeforeDelete() {
            return maxShowBeforeDelete != null ? maxShowBeforeDelete : DEFAULT_MAX_SHOW_BEFORE_DELETE;
        }

        public int getMaxCacheSize() {
            return maxCacheSize != null ? maxCacheSize : DEFAULT_MAX_CACHE_SIZE;
        }

        /**
         * Setters accept null, which restores the corresponding default on read.
         */
        public void setMinimumShowBeforeNew(Integer value) { this.minimumShowBeforeNew = value; }
        public void setMaxShowBeforeDelete(Integer value) { this.maxShowBeforeDelete = value; }
        public void setMaxCacheSize(Integer value) { this.maxCacheSize = value; }
    }

    // Default values
    public static final int DEFAULT_MINIMUM_SHOW_BEFORE_NEW = 2;
    public static final int DEFAULT_MAX_SHOW_BEFORE_DELETE = 5;
    public static final int DEFAULT_MAX_CACHE_SIZE = 10;

    /**
     * Private constructor for singleton.
     */
    private AdConfiguration(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loading happens only here, so later reads come from memory, not from the stored JSON.
        loadConfiguration();
    }

    /**
     * Get or create singleton instance.
     */
    public static synchronized AdConfiguration getInstance(Context context) {
        if (instance == null) {
            // The first caller's context fixes the preferences file for the life of the process;
            // contexts passed later are ignored.
            instance = new AdConfiguration(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Load configuration from SharedPreferences.
     */
    private void loadConfiguration() {
        String json = prefs.getString(KEY_CONFIG_JSON, null);
        if (json != null) {
            try {
                // Gson may yield null here, for example for an empty stored string, which the
                // outer getters' null checks on configData absorb.
                configData = gson.fromJson(json, ConfigData.class);
                Log.d(TAG, "Loaded configuration from storage: " + json);
            } catch (Exception e) {
                // Any parse failure leaves all three values at their defaults instead of
                // propagating.
                Log.w(TAG, "Failed to parse stored configuration, using defaults", e);
                configData = new ConfigData();
            }
        } else {
            Log.d(TAG, "No stored configuration found, using defaults");
            configData = new ConfigData();
        }
    }

    /**
     * Update and persist the configuration.
     *
     * @param newConfig New configuration data
     */
    public synchronized void updateConfiguration(ConfigData newConfig) {
        // A null argument is ignored, leaving both memory and storage unchanged.
        if (newConfig != null) {
            // Memory is updated before the asynchronous apply() write, so getters see the new
            // values at once even if persisting lags.
            this.configData = newConfig;

            // Persist to SharedPreferences
            String json = gson.toJson(newConfig);
            prefs.edit()
                    .putString(KEY_CONFIG_JSON, json)
                    .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                    .apply();

            // Logs the resolved values, so a field left null shows its default.
            Log.i(TAG, "Updated configuration: minimumShowBeforeNew=" + newConfig.getMinimumShowBeforeNew() +
                    ", maxShowBeforeDelete=" + newConfig.getMaxShowBeforeDelete() +
                    ", maxCacheSize=" + newConfig.getMaxCacheSize());
        }
    }

    /**
     * Check if configuration needs refresh (older than CONFIG_CACHE_DURATION_MS).
     */
    public boolean needsRefresh() {
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L);
        // Example: updated at T, checked at T plus 30 minutes returns false; only beyond 1,800,000
        // ms does it return true.
        return (System.currentTimeMillis() - lastUpdate) > CONFIG_CACHE_DURATION_MS;
    }

    // Getters for configuration values

    public int getMinimumShowBeforeNew() {
        // Defaulting happens at two levels: a null configData and a null field each yield 2.
        return configData != null ? configData.getMinimumShowBeforeNew() : DEFAULT_MINIMUM_SHOW_BEFORE_NEW;
    }

    public int getMaxShowBeforeDelete() {
        return configData != null ? configData.getMaxShowBeforeDelete() : DEFAULT_MAX_SHOW_BEFORE_DELETE;
    }

    public int getMaxCacheSize() {
        return configData != null ? configData.getMaxCacheSize() : DEFAULT_MAX_CACHE_SIZE;
    }

    /**
     * Get configuration as string.
     */
    public String getConfigurationString() {
        // Built from the getters, so it shows effective values including defaults.
        return "AdConfiguration{" +
                "minimumShowBeforeNew=" + getMinimumShowBeforeNew() +
                ", maxShowBeforeDelete=" + getMaxShowBeforeDelete() +
                ", maxCacheSize=" + getMaxCacheSize() +
                '}';
    }
}
