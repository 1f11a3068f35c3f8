/*
 * Shows a 2600 ms toast naming a picked file and its formatted size and saying it was not sent.
 * The name and size come through Kotlin Ref boxes, so the values shown are those in the boxes when
 * invoke runs, not when the task was built.
 */
package ui;

import com.dravevio.android.MainActivity;

import helper.BatteryHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/** A picked file over the 100 MiB send limit: tells the user it was not sent. */
public final class SizeLimitTask implements Function0<Object> {
    public final MainActivity activity;
    public final Ref.ObjectRef fileName;
    public final Ref.LongRef fileSize;
    public final int kind;

    public SizeLimitTask(MainActivity activity, Ref.ObjectRef fileName, Ref.LongRef fileSize, int kind) {
        this.activity = activity;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // The size is formatted by BatteryHelper.formatSize, and fileName.element is concatenated
        // as is, so a null name appears as "null".
        activity.showToastFor(2600L, fileName.element + " (" + BatteryHelper.formatSize(fileSize.element) + ") is over 100 MB, not sent");
        // Returns Unit because a Kotlin Function0 caller expects a value.
        return Unit.INSTANCE;
    }
}
