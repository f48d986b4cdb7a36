// Stand-in for the DeviceName library's device database (the library is an AAR with a bundled
// database). queryToDevice() looks up the current device's market name in the system
// properties vendors set for it, and gives null when the device names none.
package com.jaredrummler.android.device;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class DeviceDatabase implements AutoCloseable {
    private static final String[] MARKET_NAME_PROPERTIES = {
            "ro.product.marketname", "ro.product.vendor.marketname", "ro.config.marketing_name"};

    private final Context context;

    public DeviceDatabase(Context context) {
        this.context = context;
    }

    public DeviceName.DeviceInfo queryToDevice() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            for (String property : MARKET_NAME_PROPERTIES) {
                String name = (String) get.invoke(null, property);
                if (name != null && !name.isEmpty()) {
                    return new DeviceName.DeviceInfo(Build.MANUFACTURER, name, Build.DEVICE, Build.MODEL);
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        return null;
    }

    @Override
    public void close() {
    }
}
