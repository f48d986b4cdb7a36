/*
 * Adapts ThreadFactory by delegating each new thread to DonkeyTelemetry.newThread.
 */
package com.bellaren.sdk.telemetry;

import java.util.concurrent.ThreadFactory;

public final class TelemetryThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return DonkeyTelemetry.newThread(r);
    }
}
