// Stand-in for appcompat's font-apply callback of AppCompatTextHelper (as far as known) under the shrinker's name; only so that the library code kept in tasks/TaskRunner compiles. Nothing in the app calls it.
package widget;

public class FontApplier {
    public void applyTypeface(android.graphics.Typeface typeface) {
    }
}
