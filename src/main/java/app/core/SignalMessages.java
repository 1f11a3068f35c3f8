/*
 * Each builder creates a new JSONObject, puts a fixed type field plus its arguments and returns
 * the serialized text; the regex checks session ids separately.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出站信令的 JSON 组装（信令转发、来电应答、语音消息）+ sessionId 格式校验。
 */
public abstract class SignalMessages {

    /** sessionId 格式：`s.` + 小写十六进制 UUID。 */
    public static final kotlin.text.Regex sessionIdPattern = new kotlin.text.Regex(
            "^s\\.[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /**
     * org.json drops a key whose value is null, so a null room or to leaves that field out.
     */
    public static String signalMessage(String room, String to, JSONObject payload) throws JSONException {
        return new JSONObject()
                .put("type", "signal")
                .put("room", room)
                .put("to", to)
                .put("payload", payload)
                .toString();
    }

    /**
     * accept is written as a JSON boolean, not a string.
     */
    public static String ringAnswerMessage(String callId, String media, boolean accept) throws JSONException {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(media, "media");
        return new JSONObject()
                .put("type", "ring-answer")
                .put("callId", callId)
                .put("media", media)
                .put("accept", accept)
                .toString();
    }

    /** 组装语音消息帧：base64 音频（audio/mp4）+ 时长 dur。 */
    public static String supportMessage(String room, String dataB64, long dur) throws JSONException {
        // Only room is null-checked; a null dataB64 leaves that field out.
        Intrinsics.checkNotNullParameter(room, "room");
        return new JSONObject()
                .put("type", "support-msg")
                .put("room", room)
                .put("kind", "audio")
                .put("dataB64", dataB64)
                .put("mime", "audio/mp4")
                .put("dur", dur)
                .toString();
    }
}
