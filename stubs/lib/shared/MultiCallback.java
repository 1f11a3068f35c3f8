// Stand-in for a pool of androidx (as far as known) under the shrinker's name; only so that the library code kept in viewmodel/ArrayViewModel compiles. Nothing in the app calls it.
package shared;

public class MultiCallback {
    public MultiCallback(int size) {
    }
}
