// Stand-in for core's HandlerCompat.createAsync (as far as known) under the shrinker's name; only so that the library code kept in tasks/TaskRunner compiles. Nothing in the app calls it.
package tasks;

public class AsyncHandlers {
    public static android.os.Handler create(android.os.Looper looper) {
        return new android.os.Handler(looper);
    }
}
