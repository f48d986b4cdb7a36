// Stand-in for androidx.core's ViewCompat (obfuscated O.V_2): callers only read its static map, which
// makes sure the class is initialised.
package O;

import java.util.WeakHashMap;

public final class V_2 {

    public static WeakHashMap a = new WeakHashMap();

    private V_2() {
    }
}
