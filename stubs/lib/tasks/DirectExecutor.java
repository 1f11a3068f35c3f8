// Stand-in for profileinstaller's direct executor (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package tasks;

public class DirectExecutor implements java.util.concurrent.Executor {
    /**
     * Drops the command; a direct executor runs it at once.
     */
    @Override
    public void execute(Runnable command) {
    }
}
