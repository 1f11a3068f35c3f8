// Stand-in for fragment's FragmentManager (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.fragment.app;

public class StandInFragmentManager {
    public Object mHost;
    public boolean mStateSaved;
    public boolean mStopped;
    public Object mNonConfig;
    public Store mFragmentStore;

    public static class Store {
        public java.util.List getFragments() {
            return java.util.Collections.emptyList();
        }
    }
}
