// Stand-in for fragment's FragmentController (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.fragment.app;

public class f {
    public p_2 c;
}
