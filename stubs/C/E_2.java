// Stand-in for androidx.core's NotificationManagerCompat (obfuscated C.E_2): holds the platform
// NotificationManager in a.
package C;

import android.app.NotificationManager;
import android.content.Context;

public class E_2 {
    public final NotificationManager a;

    public E_2(Context context) {
        a = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
