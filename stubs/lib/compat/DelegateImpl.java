// Stand-in for appcompat's AppCompatDelegateImpl (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package compat;

public class DelegateImpl extends Delegate {
    public android.content.Context context;
}
