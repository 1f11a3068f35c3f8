// Stand-in for lifecycle's ViewModel (as far as known) under the shrinker's name; only so that the library code kept in viewmodel/ArrayViewModel compiles. Nothing in the app calls it.
package androidx.lifecycle;

public abstract class G_2 {
    public void a() {
    }
}
