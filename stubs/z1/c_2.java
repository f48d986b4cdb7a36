// Stand-in for the DeviceName library's context holder (obfuscated z1.c_2).
package z1;

import android.content.Context;

public class c_2 {
    public static Context b;
}
