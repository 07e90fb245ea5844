// Stand-in for androidx.core's graphics Insets (R8 name i.b_2), not served by any registry here: the members this app calls.
package i;

public class b_2 {
    // left, top, right, bottom
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public b_2(int left, int top, int right, int bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }

    // Insets.of
    public static b_2 a(int left, int top, int right, int bottom) {
        return new b_2(left, top, right, bottom);
    }
}
