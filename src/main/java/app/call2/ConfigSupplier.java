package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 返回 ConfigHolder.INSTANCE 的 Callback。 */
public final class ConfigSupplier implements Function0<Object> {
    @Override
    public final Object invoke() {
        boolean guideActive = MainActivity.bgGuideActive;
        // Returns the same static field on every call.
        return Unit.INSTANCE;
    }
}
