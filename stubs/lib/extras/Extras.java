// Stand-in for lifecycle's CreationExtras (as far as known); only so that the library code kept in extras/ExtrasCopy compiles. Nothing in the app calls it.
package extras;

public abstract class Extras {
    public final java.util.Map values = new java.util.LinkedHashMap();
}
