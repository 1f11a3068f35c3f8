// Stand-in for androidx.activity.ComponentActivity (menu invalidation) (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package compat;

public class OptionsMenuOwner {
    public void invalidateOptionsMenu() {
    }
}
