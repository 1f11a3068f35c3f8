// Stand-in for okhttp's concurrent TaskRunner (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package scheduling;

public class TaskScheduler {
    public static final TaskScheduler INSTANCE = new TaskScheduler();
}
