// Stand-in for kotlin's Intrinsics (as far as known); only so that the library code kept in extras/ExtrasCopy and tasks/StringUtils compiles. Nothing in the app calls it.
package runtime;

public class Checks {
    public static void checkParameter(Object value, String name) {
    }

    public static void trimStackTrace(Throwable throwable, String className) {
    }
}
