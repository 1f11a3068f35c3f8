/*
 * Static helpers for building strings and for zero checks. The zero checks throw a
 * NullPointerException whose stack trace is trimmed through Checks.
 */
package tasks;

import runtime.Checks;

public abstract class StringUtils {
    /**
     * The value goes after the text; for example, appendInt(5, "id=") returns "id=5".
     */
    public static String appendInt(int value, String text) {
        return new StringBuilder(text).append(value).toString();
    }

    public static void throwIfZero(int value) {
        if (value == 0) {
            NullPointerException nullPointerException = new NullPointerException();
            Checks.trimStackTrace(nullPointerException, Checks.class.getName());
            throw nullPointerException;
        }
    }

    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * A zero value is treated as null. The message names the first caller frame outside Checks and
     * the given parameter name.
     */
    public static void checkNotNullParameter(int value, String paramName) {
        if (value == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = Checks.class.getName();
            // the caller is the first frame after the Checks frames
            int index;
            // Both scans need a Checks frame on the stack, followed by at least one other frame.
            // The first loop skips the frames above the first Checks frame, such as
            // Thread.getStackTrace itself.
            for (index = 0; !stackTrace[index].getClassName().equals(name); index++) {}
            for (; stackTrace[index].getClassName().equals(name); index++) {}
            StackTraceElement element = stackTrace[index];
            NullPointerException nullPointerException = new NullPointerException("Parameter specified as non-null is null: method " + element.getClassName() + "."
                    + element.getMethodName() + ", parameter " + paramName);
            Checks.trimStackTrace(nullPointerException, Checks.class.getName());
            throw nullPointerException;
        }
    }
}
