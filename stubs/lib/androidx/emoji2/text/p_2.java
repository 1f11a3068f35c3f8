// Stand-in for emoji2 FontRequestEmojiCompatConfig.FontRequestMetadataLoader (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask and app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.Executor;

import androidx.core.provider.FontsContractCompat.FontInfo;
import support.MetadataCallback;

public class p_2 {
    public Context a;
    public final Object d = new Object();
    public Executor f;
    public MetadataCallback h;

    public FontInfo b() {
        return null;
    }

    public void a() {
    }

    public void d(k_2 callback) {
    }
}
