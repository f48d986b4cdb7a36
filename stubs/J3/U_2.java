// Stand-in for the Singular SDK's instance: configuration (d) and session (e).
package J3;

import android.content.Context;

import I3.c_2;

public class U_2 {
    public static U_2 p;

    public final Context a;
    public c_2 d;
    public T_2 e;

    public U_2(Context context, c_2 config) {
        a = context;
        d = config;
    }
}
