/*
 * Runs one deferred job chosen by an action code, casting target to the type that job needs. The
 * jobs are: an incoming-call timeout finish, a Function0 call, a network-change reconnect, an
 * options-menu refresh, a one-shot runnable, a lifecycle helper step, an emoji font metadata load,
 * a process-wide pause/stop dispatch, and an activity recreate. A target of the wrong type raises
 * ClassCastException at its cast. The font load reports to its callback under the loader's lock on
 * success and on failure, and cleans up either way. The recreate uses reflection on API 26 and 27
 * and falls back to a plain recreate() whenever that path cannot run.
 */
package app.call2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;

import com.dravevio.android.IncomingCallActivity;

import kotlin.jvm.functions.Function0;
import compat.LifecycleHelper;
import androidx.activity.ComponentActivity;
import androidx.core.provider.FontsContractCompat.FontInfo;
import host.LifecycleHost;
import R.NetworkWatcher;
import recreate.RecreateHelper;
import recreate.RecreateLifecycleCallback;
import recreate.RecreateTask;
import androidx.emoji2.text.MetadataListReader;
import androidx.emoji2.text.MetadataRepoLoaderCallback;
import androidx.core.graphics.TypefaceCompatUtil;
import typeface.TypefaceLoader;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class DeferredTask implements Runnable {

    /**
     * Values 0 through 8 select their own case; any other value falls to the default branch.
     */
    public final int action;

    public final Object target;

    public DeferredTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                Log.i("RoomTalk.IncomingCallActivity", "来电界面 31s 无人操作，自裁");
                ((IncomingCallActivity) this.target).finish();
                return;
            }
            case 1: {
                ((Function0) this.target).invoke();
                return;
            }
            case 2: {
                NetworkWatcher watcher = (NetworkWatcher) this.target;
                // Clears the watcher's stored pending task before the listener is told about the
                // change.
                watcher.retryTask = null;
                Log.i("RoomTalk.NetWatch", "网络已切换/恢复 → 立刻重连");
                watcher.listener.invoke("网络已切换/恢复");
                return;
            }
            case 3:
                ((ComponentActivity) this.target).invalidateOptionsMenu();
                return;
            case 4: {
                androidx.activity.StandInReportFullyDrawnExecutorImpl holder = (androidx.activity.StandInReportFullyDrawnExecutorImpl) this.target;
                Runnable runnable = holder.runnable;
                if (runnable != null) {
                    runnable.run();
                    // Cleared only after it has run, so a stored runnable runs at most once.
                    holder.runnable = null;
                }
                return;
            }
            case 5:
                LifecycleHelper.runDeferred((LifecycleHelper) this.target);
                return;
            case 6: {
                androidx.emoji2.text.FontRequestMetadataLoader loader = (androidx.emoji2.text.FontRequestMetadataLoader) this.target;
                // With no callback registered, nothing is loaded. The check is made under
                // loader.lock.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                Throwable error;
                try {
                    FontInfo font = loader.retrieveFontInfo();
                    int resultCode = font.getResultCode();
                    // Whether or not the lock is briefly entered, a result code of 2 still fails
                    // the next check, because only 0 passes.
                    if (resultCode == 2) {
                        // 结果码 2：只进出一次锁，别无动作。
                        synchronized (loader.lock) {
                        }
                    }
                    // Any nonzero code throws into the outer catch and ends in onFailed; for
                    // example, code 1 gives "fetchFonts result is not OK. (1)".
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    androidx.emoji2.text.MetadataRepo repo;
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FontInfo[] fonts = {font};
                        androidx.core.os.TraceCompat.beginSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceLoader.impl.createFromFonts(context, fonts, 0);
                        } finally {
                            // Closes the TypefaceCompat section even if font creation throws, so
                            // the trace sections stay properly nested.
                            Trace.endSection();
                        }
                        ByteBuffer buffer = TypefaceCompatUtil.mmap(loader.context, null, font.getUri());
                        // Both the memory-mapped font file and the typeface are required; either
                        // one missing fails the load.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new androidx.emoji2.text.MetadataRepo(typeface, MetadataListReader.read(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        // Closes the outer buildTypeface section opened before the typeface was
                        // created.
                        Trace.endSection();
                    }
                    synchronized (loader.lock) {
                        // The callback is read again under the lock, because it may have been
                        // cleared since the first check.
                        MetadataRepoLoaderCallback callback = loader.callback;
                        if (callback != null) {
                            // onLoaded runs inside the outer try, so an exception thrown by it
                            // reaches the catch below and leads to onFailed.
                            callback.onLoaded(repo);
                        }
                    }
                    // loader.cleanUp() runs on both the success and failure paths.
                    loader.cleanUp();
                    return;
                } catch (Throwable e) {
                    error = e;
                }
                synchronized (loader.lock) {
                    MetadataRepoLoaderCallback callback = loader.callback;
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
                loader.cleanUp();
                return;
            }
            case 7: {
                androidx.lifecycle.ProcessLifecycleOwner owner = (androidx.lifecycle.ProcessLifecycleOwner) this.target;
                int counter = owner.resumedCounter;
                androidx.lifecycle.LifecycleRegistry registry = owner.registry;
                // A resumed count of zero means no activity is in the foreground, so the
                // process-level ON_PAUSE is sent.
                if (counter == 0) {
                    owner.pauseSent = true;
                    // ON_PAUSE is always dispatched before ON_STOP. The stop step needs pauseSent,
                    // which the pause step may have just set.
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP needs no started activities and a pause already sent; stopSent records
                // that it was sent.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                return;
            }
            case 8: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone and is not recreated.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 28, the plain recreate() is used directly.
                    if (sdk >= Build.VERSION_CODES.P) {
                        Class<?> cls = RecreateHelper.activityClass;
                        activity.recreate();
                    } else {
                        Class<?> cls = RecreateHelper.activityClass;
                        // Only API 26 and 27 use the reflected relaunch method.
                        boolean legacy = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
                        Method relaunch = RecreateHelper.relaunchMethod;
                        // On API 26 and 27 the relaunch method must exist, and on every SDK level
                        // one of the relaunch fields must exist; otherwise the code goes straight
                        // to the plain recreate below.
                        if ((!legacy || relaunch != null)
                                && (RecreateHelper.relaunchField != null || RecreateHelper.altRelaunchField != null)) {
                            try {
                                // The activity's token and thread are read by reflection; if
                                // either is null, control falls through to the plain recreate().
                                Object token = RecreateHelper.tokenField.get(activity);
                                if (token != null) {
                                    Object thread = RecreateHelper.threadField.get(activity);
                                    if (thread != null) {
                                        Application application = activity.getApplication();
                                        RecreateLifecycleCallback recreateLifecycleCallback = new RecreateLifecycleCallback(activity);
                                        // The lifecycle callback is registered, and the token task
                                        // is posted, before the relaunch starts.
                                        application.registerActivityLifecycleCallbacks(recreateLifecycleCallback);
                                        Handler handler = RecreateHelper.mainHandler;
                                        handler.post(new RecreateTask(recreateLifecycleCallback, 0, token));
                                        try {
                                            if (legacy) {
                                                Boolean bool = Boolean.FALSE;
                                                // Calls the reflected relaunch with the activity
                                                // token, nulls, 0 and false flags, in the argument
                                                // order this method expects.
                                                relaunch.invoke(thread, token, null, null, 0, bool, null, null, bool, bool);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in a finally block, so this follow-up task is
                                            // queued even when the relaunch throws.
                                            handler.post(new RecreateTask(application, recreateLifecycleCallback, 1, false));
                                        }
                                        // Returning here skips the fallback recreate() once the
                                        // reflection path has run.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // 反射重建失败就退回普通 recreate。
                            }
                        }
                        // Reached when the reflection preconditions fail or any reflective step
                        // throws.
                        activity.recreate();
                    }
                }
                return;
            }
            default:
                // 只做类型与非空检查。
                ((LifecycleHost) this.target).getClass();
                return;
        }
    }
}
