/*
 * Text span that calls createSupportRoom on the stored MainActivity when tapped, and draws its
 * text in the ot_green color without an underline. The color is read from the activity each time
 * the span is drawn.
 */
package app.call2;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import kotlin.jvm.internal.Intrinsics;

/** 可点击文字：点击调用 createSupportRoom，绿色、无下划线。 */
public final class ClickableLinkSpan extends ClickableSpan {
    public final MainActivity activity;

    public ClickableLinkSpan(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        activity.createSupportRoom();
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        ds.setColor(activity.getColor(R.color.ot_green));
        ds.setUnderlineText(false);
    }
}
