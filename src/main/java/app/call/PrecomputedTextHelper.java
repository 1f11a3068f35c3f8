/*
 * Static one-call wrappers: one starts a PrecomputedText.Params builder from a TextPaint, one
 * calls build on such a builder without returning the result, and one makes a Ringtone loop.
 */
package app.call;

import android.media.Ringtone;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PrecomputedTextHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void enableLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
