// Stand-in for a Singular SDK callback object set as the configuration's default (kind 15).
package G2;

public class e_2 {
    public final int a;

    public e_2(int kind) {
        a = kind;
    }
}
