// Stand-in for androidx.core's Insets (obfuscated G.c_2): left, top, right, bottom in pixels.
package G;

public final class c_2 {

    public static final c_2 NONE = new c_2(0, 0, 0, 0);

    public final int a; // left
    public final int b; // top
    public final int c; // right
    public final int d; // bottom

    public c_2(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }
}
