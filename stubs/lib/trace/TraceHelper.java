// Stand-in for androidx.core TraceCompat (as far as known) under the shrinker's name; only so that the library code kept in app/call2/RingtoneRepeatRunnable compiles. Nothing in the app calls it.
package trace;

public class TraceHelper {
    public static int state;
}
