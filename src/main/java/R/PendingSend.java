/*
 * Holds the details of one outgoing file send: id, kind, name, MIME type, size, duration, local
 * path and an optional completion callback. It is a plain value type. Equality, hashing and the
 * string form are all built from the same eight fields.
 */
package R;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class PendingSend {
    public final String id;
    public final String kind;
    public final String localPath;
    public final Function1 onDone;
    public final String mime;
    public final String name;
    public final long duration;
    public final long size;

    public PendingSend(String id, String kind, String name, String mime, long size, long duration, String localPath, Function1 doneCallback) {
        // Only name is checked for null here. The other references are stored as given.
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.duration = duration;
        this.localPath = localPath;
        this.onDone = doneCallback;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingSend)) {
            return false;
        }
        PendingSend pendingSend = (PendingSend) other;
        if (!Intrinsics.areEqual(this.id, pendingSend.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, pendingSend.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, pendingSend.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mime, pendingSend.mime)) {
            return false;
        }
        if (this.size != pendingSend.size) {
            return false;
        }
        if (this.duration != pendingSend.duration) {
            return false;
        }
        if (!Intrinsics.areEqual(this.localPath, pendingSend.localPath)) {
            return false;
        }
        return Intrinsics.areEqual(this.onDone, pendingSend.onDone);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash folds the fields in field order, multiplying the running value by 31 after each
        // field. The callback is added last and contributes 0 when it is null. This keeps the hash
        // consistent with equals, which compares the same fields.
        int hash = this.id.hashCode() * 31;
        hash = (this.kind.hashCode() + hash) * 31;
        hash = (this.name.hashCode() + hash) * 31;
        hash = (this.mime.hashCode() + hash) * 31;
        // Long.hashCode folds the high and low 32 bits together, so large sizes still change the
        // hash.
        hash = (Long.hashCode(this.size) + hash) * 31;
        hash = (Long.hashCode(this.duration) + hash) * 31;
        hash = (this.localPath.hashCode() + hash) * 31;
        Function1 onDone = this.onDone;
        return hash + (onDone == null ? 0 : onDone.hashCode());
    }

    @Override // java.lang.Object
    public final String toString() {
        // Duration is printed under the shorter label "dur".
        return "PendingSend(id=" + this.id + ", kind=" + this.kind + ", name=" + this.name + ", mime=" + this.mime + ", size=" + this.size + ", dur=" + this.duration + ", localPath=" + this.localPath + ", onDone=" + this.onDone + ")";
    }
}
