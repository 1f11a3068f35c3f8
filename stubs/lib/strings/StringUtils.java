// Stand-in for kotlin's StringsKt (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package strings;

public class StringUtils {
    public static CharSequence trim(CharSequence text) {
        return text;
    }
}
