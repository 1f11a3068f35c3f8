// Stand-in for emoji2 EmojiCompatInitializer.BackgroundDefaultLoader's MetadataRepoLoaderCallback (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import support.MetadataRepoLoaderCallback;

public class k_2 {
    public k_2(MetadataRepoLoaderCallback callback, ThreadPoolExecutor executor) {
    }
}
