// Stand-in for kotlin's Intrinsics (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package lang;

public class Checks {
    public static void checkParameterNotNull(Object value, String name) {
    }
}
