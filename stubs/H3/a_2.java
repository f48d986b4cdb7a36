// Stand-in for the DeviceName library's device database (obfuscated H3.a_2; the library is an AAR
// with a bundled database). c() looks up the current device's market name in the system
// properties vendors set for it, and gives null when the device names none.
package H3;

import android.content.Context;
import android.os.Build;

import O0.n_2;

import java.lang.reflect.Method;

public class a_2 implements AutoCloseable {
    private static final String[] MARKET_NAME_PROPERTIES = {
            "ro.product.marketname", "ro.product.vendor.marketname", "ro.config.marketing_name"};

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public n_2 c() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            for (String property : MARKET_NAME_PROPERTIES) {
                String name = (String) get.invoke(null, property);
                if (name != null && !name.isEmpty()) {
                    return new n_2(Build.MANUFACTURER, name, Build.DEVICE, Build.MODEL);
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
