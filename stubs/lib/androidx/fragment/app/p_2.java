// Stand-in for fragment's FragmentManager (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.fragment.app;

public class p_2 {
    public Object r;
    public boolean y;
    public boolean z;
    public Object E;
    public Store c;

    public static class Store {
        public java.util.List g() {
            return java.util.Collections.emptyList();
        }
    }
}
