// Stand-in for androidx.core's NotificationManagerCompat.areNotificationsEnabled (obfuscated C.D_2).
package C;

import android.app.NotificationManager;

public class D_2 {
    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
