// Stand-in for the Singular SDK's deep-link handler interface (Singular is not on Maven Central).
package I3;

public interface d_2 {
    void onResolved(e_2 link);
}
