/*
 * Runs when a thread dies from an uncaught exception. It overwrites the last crash report on disk
 * and removes the flag file beside it, then hands the same thread and throwable to the previously
 * installed handler, or kills the process when there was none.
 */
package app.core;

import android.content.Context;

import java.io.File;

import helper.KeepAliveScheduler;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/** 兜底：把未捕获异常落盘到 filesDir/crash-last.txt，清掉已上报标记，再交给原处理器。 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        // Any failure while writing, including the null checks, is swallowed so the crash still
        // reaches the previous handler.
        try {
            File file = new File(context.getFilesDir(), "crash-last.txt");
            Intrinsics.checkNotNull(thread);
            Intrinsics.checkNotNull(throwable);
            // writeText replaces the file, so only the most recent crash is kept.
            FilesKt.writeText(file, KeepAliveScheduler.crashReport(context, thread, throwable), Charsets.UTF_8);
            new File(context.getFilesDir(), "crash-reported.flag").delete();
        } catch (Throwable ignored) {
        }
        Thread.UncaughtExceptionHandler ueh = this.defaultHandler;
        if (ueh != null) ueh.uncaughtException(thread, throwable);
        else android.os.Process.killProcess(android.os.Process.myPid());
    }
}
