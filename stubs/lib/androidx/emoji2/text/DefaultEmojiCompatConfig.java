// Stand-in for emoji2 DefaultEmojiCompatConfig (as far as known); only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import android.content.Context;

public class DefaultEmojiCompatConfig {
    public static FontRequestEmojiCompatConfig create(Context context) {
        // Always null in this stub; emoji2 returns a config when a font provider is found.
        return null;
    }
}
