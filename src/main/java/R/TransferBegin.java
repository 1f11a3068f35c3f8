package R;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Sends the "begin" signal of a file transfer over the media channel and returns whatever
 * sendText returns.
 */
public final class TransferBegin implements Function0 {
    public final CallSession session;
    public final String id;
    public final String kind;
    public final String name;
    public final String mime;
    public final long size;
    public final long duration;

    public TransferBegin(CallSession session, String id, String kind, String name, String mime, long size, long duration) {
        this.session = session;
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.mime = mime;
        this.size = size;
        this.duration = duration;
    }

    @Override
    public final Object invoke() {
        try {
            String id = this.id;
            // A null id, kind, name or mime throws here, before any JSON is built.
            Intrinsics.checkNotNullParameter(id, "id");
            String kind = this.kind;
            Intrinsics.checkNotNullParameter(kind, "kind");
            String name = this.name;
            Intrinsics.checkNotNullParameter(name, "name");
            String mime = this.mime;
            Intrinsics.checkNotNullParameter(mime, "mime");
            // The name is passed through StringsKt.take(name, 180), so a long file name cannot
            // enlarge the message without bound.
            String json = new JSONObject().put("t", "xfer").put("phase", "begin").put("id", id).put("kind", kind).put("name", StringsKt.take(name, 180)).put("mime", mime).put("size", this.size).put("dur", this.duration).toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            return this.session.media.sendText(json);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
