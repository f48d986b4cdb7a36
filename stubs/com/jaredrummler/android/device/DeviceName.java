// Stand-in for the DeviceName library (an AAR with a bundled database): the context it reads its
// cache with, and the device info: manufacturer, market name, codename and model.
package com.jaredrummler.android.device;

import android.content.Context;

public class DeviceName {
    public static Context context;

    public static class DeviceInfo {
        public String manufacturer;
        public String marketName;
        public String codename;
        public String model;

        public DeviceInfo() {
        }

        public DeviceInfo(String manufacturer, String marketName, String codename, String model) {
            this.manufacturer = manufacturer;
            this.marketName = marketName;
            this.codename = codename;
            this.model = model;
        }
    }
}
