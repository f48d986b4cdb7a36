// Stand-in for the Singular SDK's resolved link (deep link, passthrough, deferred flag).
package I3;

public class e_2 {
    public String a;
    public String b;
    public boolean c;

    public e_2(String deepLink, String passthrough, boolean isDeferred) {
        a = deepLink;
        b = passthrough;
        c = isDeferred;
    }
}
