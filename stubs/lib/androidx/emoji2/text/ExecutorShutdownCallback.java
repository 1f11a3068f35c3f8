// Stand-in for emoji2 EmojiCompatInitializer.BackgroundDefaultLoader's MetadataRepoLoaderCallback (as far as known); only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorShutdownCallback {
    public ExecutorShutdownCallback(MetadataRepoLoaderCallback callback, ThreadPoolExecutor executor) {
    }
}
