// Stand-in for emoji2 FontRequestEmojiCompatConfig.FontRequestMetadataLoader (as far as known); only so that the library code kept in app/call2/DeferredTask and app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.Executor;

import androidx.core.provider.FontsContractCompat.FontInfo;

public class FontRequestMetadataLoader {
    public Context context;
    public final Object lock = new Object();
    public Executor executor;
    public MetadataRepoLoaderCallback callback;

    public FontInfo retrieveFontInfo() {
        return null;
    }

    public void cleanUp() {
    }

    public void load(ExecutorShutdownCallback callback) {
    }
}
