/*
 * Wraps the UpdateInfo found by one probe so it can be offered to the same queue as the
 * UpdateResult sentinels; equality and hash follow the wrapped info.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/** 某个镜像探测到更新：携带该候选的 UpdateInfo。 */
// JVM-record equivalent: data class (equals/hashCode/toString over fields).
public final class UpdateAvailable extends UpdateOutcome {

    public final UpdateInfo info;

    public UpdateAvailable(UpdateInfo updateInfo) {
        this.info = updateInfo;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateAvailable)) return false;
        UpdateAvailable o = (UpdateAvailable) other;
        // areEqual is null-safe, so two wrappers of null info compare equal.
        return Intrinsics.areEqual(this.info, o.info);
    }

    @Override
    public final int hashCode() {
        return info.hashCode();
    }

    @Override
    public final String toString() {
        return "Available(info=" + info + ')';
    }
}
