// Stand-in for androidx.core's BundleCompat.getParcelable (obfuscated parcel.ClientRequestTask):
// the type-checked lookup of API 33+.
package parcel;

import android.os.Bundle;

public class ClientRequestTask {
    public static Object getParcelable(Bundle bundle, String key, Class<?> type) {
        return bundle.getParcelable(key, type);
    }
}
