// Stand-in for androidx.core's ActivityCompat.requestPermissions (obfuscated C.f_2).
package C;

import android.app.Activity;

public class f_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
