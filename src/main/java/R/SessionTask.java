/*
 * Runs one of several CallSession actions chosen by kind when invoked: reading battery status,
 * sending the device id then refreshing media and flushing queued file sends, reacting to a closed
 * data channel, applying the call's media mode, resetting the channel, or showing a retry notice.
 * Several kinds share identical bodies (0 and 7, 4 and 5, 6 and 8). Results are Unit except for
 * the battery kinds, and checked exceptions such as JSONException are rethrown unchanged through
 * sneakyThrow.
 */
package R;

import android.util.Log;

import com.dravevio.android.MainActivity;

import tasks.TaskRunner;
import app.rtc.CallMedia;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import androidx.activity.ComponentActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import helper.BatteryHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dispatches on kind. The target is a CallSession for kinds 0 to 8 and must be a ComponentActivity
 * for any other value.
 */
public final class SessionTask implements Function0 {

    public final int kind;

    public final Object target;

    public SessionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    // Kinds 0 and 7 return the status object itself rather than Unit, so their
                    // callers rely on the invoke result.
                    return BatteryHelper.status(((CallSession) this.target).context);
                case 1: {
                    CallSession callSession = (CallSession) this.target;
                    String idString = callSession.trust.getOrCreateDeviceId();
                    String dataMsg = new JSONObject().put("t", "id").put("id", idString).toString();
                    CallMedia media = callSession.media;
                    // The id message goes out at most once per media, and idSent is set only after
                    // sendText reports success, so a failed send is tried again on the next run.
                    if (!media.idSent && media.sendText(dataMsg)) {
                        media.idSent = true;
                    }
                    // A stored pending offer or answer triggers refreshMedia; with neither, the
                    // media is left as it is.
                    boolean needRefresh = media.pendingOffer != null || media.pendingAnswer != null;
                    if (needRefresh) {
                        callSession.refreshMedia();
                    }
                    ArrayList<PendingSend> pendingSends = callSession.pendingSends;
                    if (!pendingSends.isEmpty()) {
                        // The queue is copied and then cleared, so files queued while the flush
                        // threads run stay in pendingSends for a later run.
                        List<PendingSend> list = CollectionsKt.toList(pendingSends);
                        pendingSends.clear();
                        Log.i("RoomTalk.Session", "补发排队的 " + list.size() + " 个文件");
                        for (PendingSend pending : list) {
                            // Each queued file gets its own thread, so several files flush
                            // concurrently rather than one after another.
                            new Thread(new TaskRunner(callSession, 6, pending), "rt-send-flush").start();
                        }
                    }
                    MainActivity activity = callSession.activity;
                    if (activity != null) {
                        activity.postNotice("Connected");
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    CallSession session = (CallSession) this.target;
                    Log.w("RoomTalk.Session", "DataChannel 已关闭（多半是网络切换导致 ICE 断）");
                    // Kind 2 does nothing when no peer is set.
                    if (session.peerId != null) {
                        // The notice is shown only for a data-only session; during a call no
                        // notice is posted from here.
                        if (session.mediaType == null && !session.audioOnly) {
                            MainActivity activity = session.activity;
                            if (activity != null) {
                                activity.postNotice("Connection lost, recovering…");
                            }
                        }
                        // The recovering flag lets only one recovery timer be posted until
                        // something clears it; repeated closes in the meantime add nothing.
                        if (!session.recovering) {
                            session.recovering = true;
                            session.handler.postDelayed(new SessionTimerTask(session, 0), 1000L);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 3: {
                    CallSession session = (CallSession) this.target;
                    // Video is on whenever a call type is set and the call is not audio-only; for
                    // example, mediaType video with audioOnly false gives true and also reports
                    // the call started, while audioOnly true gives false.
                    boolean videoEnabled = session.mediaType != null && !session.audioOnly;
                    CallMedia media = session.media;
                    media.videoEnabled = videoEnabled;
                    media.applyMedia();
                    if (Intrinsics.areEqual(session.mediaType, "video")) {
                        MainActivity activity = session.activity;
                        if (activity != null) {
                            activity.onCallStarted("video");
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 4:
                    ((CallSession) this.target).resetChannel();
                    return Unit.INSTANCE;
                case 5:
                    ((CallSession) this.target).resetChannel();
                    return Unit.INSTANCE;
                case 6: {
                    CallSession callSession = (CallSession) this.target;
                    // Cleared on every run, even when the notice is skipped.
                    callSession.retryPending = false;
                    if (!callSession.wasConnected) {
                        return Unit.INSTANCE;
                    }
                    // The notice needs both an earlier connection and a non-empty room id.
                    if (callSession.roomId.length() > 0) {
                        MainActivity activity = callSession.activity;
                        if (activity != null) {
                            activity.postNotice("Connection lost, retrying…");
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 7:
                    return BatteryHelper.status(((CallSession) this.target).context);
                case 8: {
                    CallSession session = (CallSession) this.target;
                    session.retryPending = false;
                    if (!session.wasConnected) {
                        return Unit.INSTANCE;
                    }
                    if (session.roomId.length() > 0) {
                        MainActivity activity = session.activity;
                        if (activity != null) {
                            activity.postNotice("Connection lost, retrying…");
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
            ((ComponentActivity) this.target).reportFullyDrawn();
            // Any kind outside 0 to 8 reaches here after reportFullyDrawn on a ComponentActivity
            // target, and returns null rather than UNIT.
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast is erased, so the original Throwable, checked or not, propagates
     * unchanged; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
