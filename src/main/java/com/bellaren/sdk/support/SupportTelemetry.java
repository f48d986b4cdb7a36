/*
 * Gathers app, device, locale, network, battery, storage and device-id strings into a JSONObject
 * for support requests. collect copies caller entries first, then resolves each built-in field
 * through a FieldSupplier handed to put, which drops blank values and catches any Throwable, so a
 * failing getter loses only its own key. The public getters are also called one at a time by the
 * index-based supplier classes. No getter caches; each call queries the platform again.
 */
package com.bellaren.sdk.support;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bellaren.sdk.DonkeyDeviceId;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class SupportTelemetry {
    private SupportTelemetry() {
    }

    private static final String TAG = "SupportTelemetry";

    public static JSONObject collect(Context ctx) {
        return collect(ctx, null);
    }

    /**
     * Collect device/app telemetry plus the caller-supplied {@code clientInfo}
     * entries, which go first. Best-effort: a field that fails to resolve is
     * skipped instead of aborting the whole collection.
     */
    public static JSONObject collect(Context ctx, Map<String, String> clientInfo) {
        // JSONObject.put replaces existing keys, so a caller entry named like a built-in field,
        // such as appVersion, is overwritten when that field resolves and kept when it is skipped.
        JSONObject fields = new JSONObject();
        if (clientInfo != null) {
            for (Map.Entry<String, String> e : clientInfo.entrySet()) {
                // Copied into a final local so the anonymous supplier can capture it.
                final String value = e.getValue();
                put(fields, e.getKey(), new FieldSupplier() {
                    @Override public String get() { return value; }
                });
            }
        }
        // With a null context only the caller entries are returned.
        if (ctx == null) return fields;
        // Every Context-based getter below receives the application context, not the one passed
        // in.
        final Context app = ctx.getApplicationContext();
        put(fields, "appVersion", new FieldSupplier() {
            @Override public String get() throws PackageManager.NameNotFoundException { return getAppVersion(app); }
        });
        put(fields, "packageName", new FieldSupplier() {
            @Override public String get() { return app.getPackageName(); }
        });
        put(fields, "appName", new FieldSupplier() {
            @Override public String get() { return getAppName(app); }
        });
        put(fields, "deviceModel", new FieldSupplier() {
            @Override public String get() { return getDeviceModel(); }
        });
        put(fields, "osVersion", new FieldSupplier() {
            @Override public String get() { return getOsVersion(); }
        });
        put(fields, "sdkVersion", new FieldSupplier() {
            @Override public String get() { return getSdkVersion(); }
        });
        put(fields, "language", new FieldSupplier() {
            @Override public String get() { return getLanguage(); }
        });
        put(fields, "country", new FieldSupplier() {
            @Override public String get() { return getCountry(); }
        });
        put(fields, "timezone", new FieldSupplier() {
            @Override public String get() { return getTimezone(); }
        });
        put(fields, "networkType", new FieldSupplier() {
            @Override public String get() { return getNetworkType(app); }
        });
        put(fields, "carrier", new FieldSupplier() {
            @Override public String get() { return getCarrier(app); }
        });
        put(fields, "batteryLevel", new FieldSupplier() {
            @Override public String get() { return getBatteryLevel(app); }
        });
        put(fields, "batteryStatus", new FieldSupplier() {
            @Override public String get() { return getBatteryStatus(app); }
        });
        put(fields, "freeDisk", new FieldSupplier() {
            @Override public String get() { return getFreeDisk(); }
        });
        put(fields, "totalDisk", new FieldSupplier() {
            @Override public String get() { return getTotalDisk(); }
        });
        // Donkey Device ID (DonkeyDeviceId); the catch-all in put() keeps
        // collect() from throwing if the id helper fails.
        put(fields, "donkeyDeviceId", new FieldSupplier() {
            @Override public String get() { return getDonkeyDeviceId(app); }
        });
        return fields;
    }

    /** Put a field; skip silently when the value is absent or resolution fails. */
    private static void put(JSONObject fields, String key, FieldSupplier supplier) {
        try {
            String value = supplier.get();
            // Null, empty and whitespace-only values are skipped; for example getCountry returns
            // an empty string for a locale with no region, so country is left out.
            if (value == null || value.trim().isEmpty()) return;
            // A null key from clientInfo makes JSONObject.put throw, and the catch below drops
            // that entry.
            fields.put(key, value);
        } catch (Throwable t) {
            // Log and drop the field.
            Log.d(TAG, "Skipping telemetry field '" + key + "': " + t.getMessage());
        }
    }

    /** A lazily-evaluated telemetry value; may throw (e.g. NameNotFound). */
    public interface FieldSupplier {
        /**
         * Declared to throw NameNotFoundException so getAppVersion can be wrapped without its own
         * try block.
         */
        String get() throws PackageManager.NameNotFoundException;
    }

    public static String getAppVersion(Context ctx) throws PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        long vc = pi.getLongVersionCode();
        // versionName 2.3 with code 45 gives "2.3 (45)".
        return pi.versionName + " (" + vc + ")";
    }

    /** Human-readable app label. */
    public static String getAppName(Context ctx) {
        ApplicationInfo ai = ctx.getApplicationInfo();
        CharSequence label = ctx.getPackageManager().getApplicationLabel(ai);
        // A null label returns null, which put skips.
        return label != null ? label.toString() : null;
    }

    public static String getDeviceModel() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        // Fixed string, not read from the host app's package.
        return "1.0.81";
    }

    public static String getLanguage() {
        // Full BCP 47 tag such as en-US, while getCountry gives only the region part.
        return Locale.getDefault().toLanguageTag();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getNetworkType(Context ctx) {
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Returning null makes put omit the key entirely rather than reporting none.
            return null; // not collected without ACCESS_NETWORK_STATE
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = (active != null) ? cm.getNetworkCapabilities(active) : null;
        // No active network, or no capabilities for it, reports none.
        if (caps == null) return "none";
        // Ethernet is reported as wifi; networks with neither wifi, ethernet nor cellular
        // transport fall through to none.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        return "none";
    }

    public static String getCarrier(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;
        // With no operator this can be empty, and put then skips the carrier key.
        return tm.getNetworkOperatorName();
    }

    public static String getBatteryLevel(Context ctx) {
        Intent battery = batteryIntent(ctx);
        if (battery == null) return null;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras default to -1 and a zero scale would divide by zero, so both give null;
        // level 37 with scale 50 yields 37 * 100 / 50 = 74.0, returned as "74%".
        if (level < 0 || scale <= 0) return null;
        return Math.round(level * 100f / scale) + "%";
    }

    public static String getBatteryStatus(Context ctx) {
        Intent battery = batteryIntent(ctx);
        if (battery == null) return null;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; discharging, not charging, unknown or a missing
        // status all report Not charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return charging ? "Charging" : "Not charging";
    }

    private static Intent batteryIntent(Context ctx) {
        // A null receiver registers nothing and returns the current sticky battery intent, or
        // null; each battery getter fetches it separately.
        return ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static String getFreeDisk() {
        // Bytes available to the app on the data partition, not raw free blocks.
        return gb(dataStats().getAvailableBytes());
    }

    public static String getTotalDisk() {
        return gb(dataStats().getTotalBytes());
    }

    /** The Donkey Device ID from {@link DonkeyDeviceId}. */
    public static String getDonkeyDeviceId(Context ctx) {
        return DonkeyDeviceId.getOrCreate(ctx);
    }

    private static StatFs dataStats() {
        // A new StatFs is built per call, so free and total disk are read at slightly different
        // moments.
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    private static String gb(long bytes) {
        // Decimal gigabytes with one digit and a dot separator whatever the default locale:
        // 64000000000 bytes gives "64.0 GB", 1234567890 gives "1.2 GB".
        return String.format(Locale.US, "%.1f GB", bytes / 1_000_000_000.0);
    }
}
