// Stand-in for androidx.core's WindowInsetsControllerCompat implementation base (obfuscated C4.d_2).
// Type bits as in O.x0_2: 1 status bars, 2 navigation bars.
package C4;

public abstract class d_2 {

    /** Hides the system bars of the given types. */
    public abstract void g(int types);

    /** Shows the system bars of the given types. */
    public abstract void o(int types);

    /** Dark status-bar icons (for a light background) when true. */
    public abstract void m(boolean light);

    /** Dark navigation-bar icons (for a light background) when true. */
    public abstract void l(boolean light);
}
