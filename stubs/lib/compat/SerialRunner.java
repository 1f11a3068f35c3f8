// Stand-in for a serial executor of androidx (as far as known); only so that the library code kept in tasks/TaskRunner compiles. Nothing in the app calls it.
package compat;

public class SerialRunner {
    public void scheduleNext() {
    }
}
