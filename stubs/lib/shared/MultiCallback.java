// Stand-in for a pool of androidx (as far as known); only so that the library code kept in viewmodel/ArrayViewModel compiles. Nothing in the app calls it.
package shared;

public class MultiCallback {
    public MultiCallback(int size) {
    }
}
