package com.galmemex.dcnative;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

// Hands a downloaded APK to the system installer.
public class DCAppUpdater {
    private static final String TAG = "DCAppUpdater";

    // Whether this app may install packages from unknown sources
    public static boolean canRequestPackageInstalls(Context context) {
        try {
            // Any exception is reported as false, so callers treat a failed check as not
            // permitted.
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            Log.w(TAG, "canRequestPackageInstalls failed: " + e);
            return false;
        }
    }

    // Starts the system installer for the APK at filePath - returns as soon as
    // the installer UI appears (the install itself gets confirmed by the user
    // there), true if it was launched
    public static boolean installApk(Context context, String filePath) {
        try {
            File apkFile = new File(filePath);
            // A zero-byte file counts as missing, so an empty download never reaches the
            // installer.
            if (!apkFile.exists() || apkFile.length() <= 0) {
                Log.w(TAG, "installApk: file missing " + filePath);
                return false;
            }
            // getUriForFile throws when no path configured for this provider covers apkFile; that
            // ends up as false below.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".qtprovider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Without this grant the installer cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed because context may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "installApk failed: " + e);
            return false;
        }
    }

    // Send the user to the system settings page where "install unknown apps"
    // can be granted to this app
    public static void openInstallPermissionSettings(Context context) {
        try {
            // A failure to open the page is only logged; callers get no result.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openInstallPermissionSettings failed: " + e);
        }
    }
}
