/*
 * A single Runnable that branches on kind to one of many small jobs, with target and arg cast to
 * the types each kind expects. A TaskRunner built with a mismatched kind fails with a
 * ClassCastException when it runs. The jobs cover delayed startup scheduling, dialog sizing,
 * copying picked files into a cache outbox, crash-report upload, and network binding with retry.
 * They also forward results to callbacks, resend a pending file part, pass on signalling and
 * WebRTC events, chain serial tasks and apply a loaded font. Several kinds post follow-up work,
 * either a new TaskRunner or another Runnable, to a handler or to the main thread.
 */
package tasks;

import R.CallSession;
import R.NetworkWatcher;
import R.PendingSend;
import R.SignalClient;

import compat.SerialRunner;

import app.core.FeedbackSender;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import app.rtc.CallMedia;

import transfer.OutgoingFile;

import app.call2.BooleanResultHandler;
import app.call2.RtcSendTask;
import ui.SizeLimitTask;

import helper.BatteryHelper;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.dravevio.android.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run. Cases 0 to 15 are explicit, and any other value is handled as a
     * font callback.
     */
    public final int kind;
    /**
     * Its meaning depends on kind: for example, a Dialog for 1, a List of Uris for 2 and a
     * NetworkWatcher for 4. Kind 0 does not read it.
     */
    public final Object target;
    public final Object arg;

    public TaskRunner(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        MainActivity mainActivity;
        ConnectivityManager connectivityManager;
        switch (this.kind) {
            case 0:
                // Posts to the main looper. On API 28 and later the handler is asynchronous, so
                // its messages are not held back by sync barriers.
                final Handler mainHandler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerCompat.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();
                // Math.max(1000, 1) is 1000, so delay is 0 to 999 and the StartupTask runs 5000 to
                // 5999 ms later; for example, 412 gives 5412 ms.
                final int delay = random.nextInt(Math.max(1000, 1));
                mainHandler.postDelayed(new StartupTask((Context) this.arg, 0), delay + 5000);
                break;
            case 1:
                final Window window = ((Dialog) this.target).getWindow();
                if (window != null) {
                    // Caps the dialog at 86% of the screen height; for example, 2400 px gives
                    // 2064. Only a taller decor view is shrunk, and the current width is kept.
                    final int maxHeight = (int) (((MainActivity) this.arg).getResources().getDisplayMetrics().heightPixels * 0.86f);
                    if(window.getDecorView().getHeight()>maxHeight)
                        window.setLayout(window.getAttributes().width, maxHeight);
                }
                break;
            case 2:
                for (final Uri uri : (List<Uri>) this.target) {
                    mainActivity = (MainActivity) this.arg;
                    // The Ref holders start with fallbacks: the name "file", and the size -1,
                    // which stands for unknown.
                    final Ref.ObjectRef fileName = new Ref.ObjectRef();
                    fileName.element = "file";
                    final Ref.LongRef fileSize = new Ref.LongRef();
                    fileSize.element = -1L;
                    String type;
                    try {
                        final Cursor cursor = mainActivity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    final int columnIndex = cursor.getColumnIndex("_display_name");
                                    if (columnIndex >= 0) {
                                        String string;
                                        if ((string = cursor.getString(columnIndex)) != null) {
                                            // A null or blank display name keeps the fallback
                                            // "file".
                                            if (StringsKt.isBlank(string)) {
                                                string = null;
                                            }
                                            if (string != null) {
                                                fileName.element = string;
                                            }
                                        }
                                    }
                                    final int sizeColumn = cursor.getColumnIndex("_size");
                                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                                        fileSize.element = cursor.getLong(sizeColumn);
                                    }
                                }
                            } catch (Throwable t) {
                                // closeFinally closes the cursor before the error is rethrown. The
                                // outer catch then logs it, and the MIME type falls back as well.
                                CloseableKt.closeFinally(cursor, t);
                                throw t;
                            }
                            CloseableKt.closeFinally(cursor, null);
                        }
                        type = mainActivity.getContentResolver().getType(uri);
                    } catch (Throwable e) {
                        Log.w("RoomTalk.UI", "\u8bfb\u6587\u4ef6\u4fe1\u606f\u5931\u8d25", e);
                        type = null;
                    }
                    if (type == null) {
                        type = "application/octet-stream";
                    }

                    OutgoingFile outgoing = null;
                    // 104857600 is 100 × 1024 × 1024 bytes. A larger reported size is refused on
                    // the main thread without copying. An unknown size of -1 passes this check and
                    // is limited during the copy instead.
                    if (fileSize.element > 104857600L) {
                        mainActivity.runOnMain(new SizeLimitTask(mainActivity, fileName, fileSize, 2));
                    } else {
                        final File outbox = new File(mainActivity.getCacheDir(), "outbox");
                        outbox.mkdirs();
                        final File file = BatteryHelper.uniqueFile(outbox, BatteryHelper.sanitizeName((String) fileName.element));
                        try {
                            final InputStream input = mainActivity.getContentResolver().openInputStream(uri);
                            // If the resolver returns no stream, nothing is copied and nothing is
                            // posted for this Uri.
                            if (input != null) {
                                try {
                                    final FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    try {
                                        final byte[] buffer = new byte[65536];
                                        long total = 0L;
                                        while (true) {
                                            final int read = input.read(buffer);
                                            if (read <= 0) {
                                                break;
                                            }
                                            total += read;
                                            // The running total enforces the same limit for
                                            // sources whose size was unknown or wrong. Throwing
                                            // here reaches the catch that deletes the partial
                                            // copy.
                                            if (total > 104857600L) {
                                                throw new IllegalStateException("over limit");
                                            }
                                            fileOutputStream.write(buffer, 0, read);
                                        }
                                    } catch (Throwable t) {
                                        CloseableKt.closeFinally(fileOutputStream, t);
                                        throw t;
                                    }
                                    CloseableKt.closeFinally(fileOutputStream, null);
                                } catch (Throwable t) {
                                    CloseableKt.closeFinally(input, t);
                                    throw t;
                                }
                                CloseableKt.closeFinally(input, null);
                                outgoing = new OutgoingFile(file, (String) fileName.element, type);
                            }
                        } catch (Throwable t) {
                            Log.w("RoomTalk.UI", "\u590d\u5236\u5230\u7f13\u5b58\u5931\u8d25", t);
                            // Any copy failure removes the partial file and reports the name on
                            // the main thread with RtcSendTask kind 0. Outgoing stays null, so no
                            // send follows.
                            file.delete();
                            mainActivity.runOnMain(new RtcSendTask(mainActivity, 0, fileName));
                        }
                    }

                    if (outgoing != null) {
                        // Only a completed copy is handed on, as RtcSendTask kind 1 on the main
                        // thread. Each Uri is handled on its own, so one failure does not stop the
                        // rest.
                        mainActivity.runOnMain(new RtcSendTask(mainActivity, 1, outgoing));
                    }
                }
                break;
            case 3:
                String crashText = (String) this.arg;
                mainActivity = (MainActivity) this.target;
                // Both crash files are removed only after a successful send. Each delete is in its
                // own try, so a failure on one still attempts the other. When the send fails, both
                // files stay on disk.
                if ( FeedbackSender.sendFeedback(mainActivity,"" , crashText)) {
                    try {
                        new File(mainActivity.getFilesDir(), "crash-last.txt").delete();
                    } catch (Throwable ignored) {
                    }
                    try {
                        new File(mainActivity.getFilesDir(), "crash-reported.flag").delete();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            case 4:
                final NetworkWatcher networkWatcher = (NetworkWatcher) this.target;
                // The stored handle is cleared on entry; a new one is set only when a retry is
                // posted below.
                networkWatcher.unbindTask = null;
                // Nothing happens unless the watcher still holds a network, and this check is also
                // what ends a retry chain.
                if (networkWatcher.holdingNetwork) {
                    final Network network = (Network) this.arg;
                    // Defaults to ready. A missing ConnectivityManager, null link properties or
                    // routes, or an exception during the check all lead to binding. Only a route
                    // list without a default route, including an empty one, delays it.
                    boolean routeReady = true;
                    if ((connectivityManager = networkWatcher.connectivity) != null) {
                        try {
                            final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            if (linkProperties != null) {
                                final List<RouteInfo> routes = linkProperties.getRoutes();
                                if (routes != null) {
                                    boolean hasDefaultRoute = false;
                                    if (!routes.isEmpty()) {
                                        for (final RouteInfo routeInfo : routes) {
                                            if (routeInfo.isDefaultRoute()) {
                                                hasDefaultRoute = true;
                                                break;
                                            }
                                        }
                                    }

                                    Log.i("RoomTalk.NetWatch", "\u7f51\u7edc#" + network.getNetworkHandle() + " \u8def\u7531\u68c0\u67e5\uff1a\u5171 " + routes.size() + " \u6761\uff0c\u9ed8\u8ba4\u8def\u7531=" + hasDefaultRoute);
                                    routeReady = hasDefaultRoute;
                                }
                            }
                        } catch (Throwable e) {
                            Log.w("RoomTalk.NetWatch", "\u8def\u7531\u68c0\u67e5\u5931\u8d25\uff08\u6309\u5c31\u7eea\u5904\u7406\uff09", e);
                        }
                    }

                    if (!routeReady) {
                        Log.w("RoomTalk.NetWatch", "\u7f51\u7edc#" + network.getNetworkHandle() + " \u7684\u9ed8\u8ba4\u8def\u7531\u8fd8\u6ca1\u5c31\u7eea\uff0c\u6682\u4e0d\u7ed1\u5b9a\uff08\u5148\u7528\u7cfb\u7edf\u9ed8\u8ba4\u7f51\u7edc\uff09");
                        final TaskRunner unbindTask = networkWatcher.unbindTask;
                        final Handler handler = networkWatcher.handler;
                        if (unbindTask != null) {
                            handler.removeCallbacks(unbindTask);
                        }
                        final TaskRunner taskRunner = new TaskRunner(networkWatcher, 4, network);
                        networkWatcher.unbindTask = taskRunner;

                        // Repeats the same check on this network after 1500 ms, and keeps doing so
                        // while no default route appears and holdingNetwork stays true. The stored
                        // handle is what removeCallbacks above cancels.
                        handler.postDelayed(taskRunner, 1500L);
                    } else {
                        boolean bound = false;
                        try {
                            if (connectivityManager != null && connectivityManager.bindProcessToNetwork(network)) {
                                bound = true;
                            }
                            if (bound) {
                                // boundNetwork is recorded only when the platform confirms the
                                // bind. A false result or an exception leaves it unchanged.
                                networkWatcher.boundNetwork = network;
                                Log.i("RoomTalk.NetWatch", "\u8fdb\u7a0b\u5df2\u7ed1\u5b9a\u5230\u7f51\u7edc#" + network.getNetworkHandle() + "\uff08\u9ed8\u8ba4\u8def\u7531\u5df2\u5c31\u7eea\uff09");
                            }
                        } catch (Throwable e) {
                            Log.w("RoomTalk.NetWatch", "bindProcessToNetwork \u5931\u8d25\uff08\u7ee7\u7eed\u7528\u9ed8\u8ba4\u7f51\u7edc\uff09", e);
                        }
                    }
                }
                break;
            case 5:
                ( (Function1) this.target).invoke( ( (Ref.BooleanRef) arg).element);
                break;
            case 6:
                final CallSession callSession = (CallSession) target;
                final PendingSend pendingSend = (PendingSend) arg;
                // The BooleanRef starts false, so a sendFilePart that throws still reports failure
                // rather than skipping the callback.
                final Ref.BooleanRef box = new Ref.BooleanRef();
                try {
                    box.element = callSession.sendFilePart(pendingSend.id, pendingSend.kind, pendingSend.name, pendingSend.mime, pendingSend.size, pendingSend.duration, new File(pendingSend.localPath));
                } catch (Throwable e) {
                    Log.w("RoomTalk.Session", "\u8865\u53d1\u5931\u8d25\uff1a" + pendingSend.name, e);
                }
                // The outcome is handed to case 8 on the session's handler, so onDone runs on that
                // handler's thread.
                callSession.handler.post(new TaskRunner(pendingSend, 8, box));
                break;
            case 7:
                ( (BooleanResultHandler) target).onResult( ( (Ref.BooleanRef) arg).element);
                break;
            case 8:
                final Function1 callback = ((PendingSend) this.target).onDone;
                // onDone is optional; when it is null, the result is dropped.
                if (callback != null) {
                    callback.invoke( ( (Ref.BooleanRef) arg).element);
                }
                break;
            case 9:
                mainActivity = ((CallSession) target).activity;
                if (mainActivity != null) {
                    mainActivity.postNotice("Sending " + (String) arg + "\u2026");
                }
                break;
            case 10:
                final SignalClient signalClient = (SignalClient) this.target;
                // Events that arrive after the client becomes inactive are discarded.
                if (signalClient.active) {
                    signalClient.eventSink.invoke((JSONObject) arg);
                }
                break;
            case 11:
                final String message = ( (Throwable) arg).getMessage();
                // A Throwable without a message falls back to a fixed reason string.
                final String reason = message == null ? "\u8fde\u63a5\u5931\u8d25" : message;
                ((SignalClient) this.target).scheduleReconnect(reason);
                break;
            case 12:
                final Function1 stateCallback = ((CallMedia) this.target).onStateChange;
                if (stateCallback != null) {
                    // Each CallMedia callback is optional and is skipped when it is unset.
                    stateCallback.invoke( ( (PeerConnection.PeerConnectionState) arg));
                }
                break;
            case 13:
                final CallMedia callMedia = (CallMedia) this.target;
                final DataChannel dataChannel = (DataChannel) arg;
                callMedia.initDataChannel(dataChannel);
                break;
            case 14:
                final Function1 candidateCallback = ((CallMedia) this.target).onIceCandidate;
                if (candidateCallback != null) {
                    candidateCallback.invoke( ( (IceCandidate) arg));
                }
                break;
            case 15:
                final Runnable runnable = (Runnable) this.arg;
                final SerialRunner serialRunner = (SerialRunner) this.target;
                // scheduleNext runs in finally, so a task that throws still lets the SerialRunner
                // move to its next task. The exception still propagates.
                try {
                    runnable.run();
                } finally {
                    serialRunner.scheduleNext();
                }
                break;
            default:
                // Every kind not listed above ends here, with target treated as a font callback
                // and arg as the loaded Typeface.
                final ResourcesCompat.FontCallback fontApplier = (ResourcesCompat.FontCallback) this.target;
                fontApplier.onFontRetrieved((Typeface) arg);
                break;
        }
    }
}
