package app.call2;

import com.dravevio.android.MainActivity;

import base.ConfigHolder;
import functions.Callback;

/** 返回 ConfigHolder.INSTANCE 的 Callback。 */
public final class ConfigSupplier implements Callback {
    @Override
    public final Object call() {
        boolean guideActive = MainActivity.bgGuideActive;
        // Returns the same static field on every call.
        return ConfigHolder.INSTANCE;
    }
}
