// Stand-in for collection's ArraySet iterator (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package containers;

public class ArrayBagIterator {
    public ArrayBagIterator(androidx.collection.ArraySet set) {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        return null;
    }
}
