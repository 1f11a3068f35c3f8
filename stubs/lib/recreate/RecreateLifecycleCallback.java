// Stand-in for androidx.core ActivityRecreator.LifecycleCheckCallbacks (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class RecreateLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public RecreateLifecycleCallback(Activity activity) {
    }

    public void onActivityCreated(Activity activity, Bundle state) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
