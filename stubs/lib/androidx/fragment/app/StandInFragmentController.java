// Stand-in for fragment's FragmentController (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.fragment.app;

public class StandInFragmentController {
    public StandInFragmentManager mFragmentManager;
}
