/*
 * Maps an update-probe outcome to the update bar and toasts. Mode 1 stays silent unless an update
 * exists, while mode 0 gives the user an answer for every outcome.
 */
package app.call2;

import com.dravevio.android.MainActivity;

import app.core.UpdateAvailable;
import app.core.UpdateOutcome;
import app.core.UpdateResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Outcome of an update probe on the main thread. Mode 1 (start-up) only shows the update bar;
 * mode 0 (the manual check) reports every outcome and lets the version label start another check.
 */
public final class TransferResultTask implements Function0<Object> {
    public final MainActivity activity;
    public final UpdateOutcome state;
    public final int mode;

    public TransferResultTask(MainActivity activity, UpdateOutcome state, int mode) {
        this.activity = activity;
        this.state = state;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        // Mode 1 casts without checking, so it must only be built with an UpdateAvailable outcome.
        if (mode == 1) {
            activity.showUpdateBar(((UpdateAvailable) state).info);
            return Unit.INSTANCE;
        }
        // Reset for every manual outcome, before anything is shown.
        activity.bridgeSeen = false;
        if (state instanceof UpdateAvailable) {
            activity.showUpdateBar(((UpdateAvailable) state).info);
            activity.showToastFor(2600L, "New version " + ((UpdateAvailable) state).info.versionName + " available");
        } else if (state == UpdateResult.finished) {
            // Every probe ended without an answer.
            activity.showToastFor(2600L, "Update check failed, try again later");
        } else {
            activity.showToastFor(2600L, "Already the latest version");
        }
        return Unit.INSTANCE;
    }
}
