// Stand-in for the runnables posted by androidx.core ActivityRecreator.recreate (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package recreate;

import android.app.Application;

public class RecreateTask implements Runnable {
    public RecreateTask(RecreateLifecycleCallback callback, int kind, Object token) {
    }

    public RecreateTask(Application application, RecreateLifecycleCallback callback, int kind, boolean flag) {
    }

    public void run() {
    }
}
