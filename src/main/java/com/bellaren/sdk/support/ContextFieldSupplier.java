/*
 * Adapts SupportTelemetry's Context-based getters to FieldSupplier, picking one by a fixed index
 * and passing on the stored argument.
 */
package com.bellaren.sdk.support;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ContextFieldSupplier implements SupportTelemetry.FieldSupplier {
    public final int index;
    /**
     * Cast to Context for indices 0 to 7; for any other index it is cast to String and returned
     * unchanged, so a mismatched type throws ClassCastException.
     */
    public final Object argument;

    public ContextFieldSupplier(Object argument, int index) {
        this.index = index;
        this.argument = argument;
    }

    @Override
    public final String get() throws PackageManager.NameNotFoundException {
        switch (index) {
            case 0:
                return SupportTelemetry.getAppName((Context) this.argument);
            case 1:
                return SupportTelemetry.getNetworkType((Context) this.argument);
            case 2:
                return SupportTelemetry.getCarrier((Context) this.argument);
            case 3:
                return SupportTelemetry.getBatteryLevel((Context) this.argument);
            case 4:
                return SupportTelemetry.getBatteryStatus((Context) this.argument);
            case 5:
                return SupportTelemetry.getDonkeyDeviceId((Context) this.argument);
            case 6:
                return SupportTelemetry.getAppVersion((Context) this.argument);
            case 7:
                return ((Context) this.argument).getPackageName();
            default:
                return (String) this.argument;
        }
    }
}
