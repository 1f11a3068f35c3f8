// Stand-in for emoji2 DefaultEmojiCompatConfig (as far as known); only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package support;

import android.content.Context;

public class CompatUtils {
    public static androidx.emoji2.text.FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
        return null;
    }
}
