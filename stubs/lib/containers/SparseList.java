// Stand-in for a list of collection (as far as known); only so that the library code kept in viewmodel/ArrayViewModel compiles. Nothing in the app calls it.
package containers;

public class SparseList {
    public int size;
    public Object[] values;
}
