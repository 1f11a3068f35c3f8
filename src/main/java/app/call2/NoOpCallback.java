/*
 * Returns Unit.INSTANCE and does nothing else, for callers that need a callback but have no
 * follow-up.
 */
package app.call2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 返回 Unit.INSTANCE 的 Callback。 */
public final class NoOpCallback implements Function0<Object> {
    @Override
    public final Object invoke() {
        // Returns the same static field on every call.
        return Unit.INSTANCE;
    }
}
