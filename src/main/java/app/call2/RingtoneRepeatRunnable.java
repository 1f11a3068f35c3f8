/*
 * Runnable with two unrelated modes. Mode 0 is the 6-second Ringtone replay loop driven by
 * AlertSounds' static fields, and any other mode loads EmojiCompat inside a trace section.
 */
package app.call2;

import android.media.Ringtone;
import android.os.Trace;

/** 0 = 每 6s 重放一次 Ringtone 的循环 task；其余 = EmojiCompat 已配置时执行加载。 */
public final class RingtoneRepeatRunnable implements Runnable {
    public final int mode;

    public RingtoneRepeatRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                if (AlertSounds.alerting) {
                    try {
                        Ringtone mediaPlayer = AlertSounds.ringtone;
                        if (mediaPlayer != null) {
                            // A failed play is ignored and the loop still reschedules itself.
                            mediaPlayer.play();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Reposted only while alerting is true, so the loop ends at the first run
                    // after it turns false.
                    AlertSounds.handler.postDelayed(this, 6000L);
                }
                return;
            }
            default: {
                try {
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    // Loading happens only when an EmojiCompat instance already exists; endSection
                    // in finally keeps the trace section balanced.
                    if ((androidx.emoji2.text.EmojiCompat.instance != null) ? true : false) {
                        androidx.emoji2.text.EmojiCompat.get().load();
                    }
                    return;
                } finally {
                    Trace.endSection();
                }
            }
        }
    }
}
