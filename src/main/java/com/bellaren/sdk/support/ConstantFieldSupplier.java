/*
 * Adapts SupportTelemetry's context-free getters to FieldSupplier, choosing one getter by a fixed
 * index.
 */
package com.bellaren.sdk.support;

public final class ConstantFieldSupplier implements SupportTelemetry.FieldSupplier {
    public final int index;

    public ConstantFieldSupplier(int index) {
        this.index = index;
    }

    @Override
    public final String get() {
        // Indices 0 to 6 pick model, OS release, SDK version, language, country, timezone and free
        // disk; every other value, including 7, negatives and larger numbers, returns total disk.
        switch (index) {
            case 0:
                return SupportTelemetry.getDeviceModel();
            case 1:
                return SupportTelemetry.getOsVersion();
            case 2:
                return SupportTelemetry.getSdkVersion();
            case 3:
                return SupportTelemetry.getLanguage();
            case 4:
                return SupportTelemetry.getCountry();
            case 5:
                return SupportTelemetry.getTimezone();
            case 6:
                return SupportTelemetry.getFreeDisk();
            default:
                return SupportTelemetry.getTotalDisk();
        }
    }
}
