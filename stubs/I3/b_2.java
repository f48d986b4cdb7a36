// Stand-in for the Singular SDK's entry point (Singular is not on Maven Central). c() starts the
// SDK with a configuration: it keeps the instance in a (and J3.U_2.p), opens a session and hands
// the link the app was opened with to the configured link handler on the main thread.
package I3;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import J3.T_2;
import J3.U_2;

public class b_2 {
    public static U_2 a;

    public static boolean b() {
        return a != null;
    }

    public static synchronized void c(Context context, c_2 config) {
        U_2 instance = new U_2(context.getApplicationContext(), config);
        instance.e = new T_2();
        a = instance;
        U_2.p = instance;
        instance.e.a(J3.a0_2.d.p());
        final d_2 handler = config.h;
        final Uri link = config.g;
        if (handler == null || link == null || !config.j) {
            return;
        }
        // A link opened with the app: "_dl" carries the deep link and "_p" the passthrough, as in
        // the long links built for the shortener; any other link is the deep link itself.
        String deepLink = link.isHierarchical() ? link.getQueryParameter("_dl") : null;
        final e_2 resolved = new e_2(deepLink != null ? deepLink : link.toString(),
                link.isHierarchical() ? link.getQueryParameter("_p") : null, false);
        new Handler(Looper.getMainLooper()).post(() -> handler.onResolved(resolved));
    }
}
