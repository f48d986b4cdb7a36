// Stand-in for the DeviceName library's device info (obfuscated O0.n_2): manufacturer (d), market
// name (e), codename (f) and model (g).
package O0;

public class n_2 {
    public String d;
    public String e;
    public String f;
    public String g;

    public n_2() {
    }

    public n_2(String manufacturer, String marketName, String codename, String model) {
        d = manufacturer;
        e = marketName;
        f = codename;
        g = model;
    }
}
