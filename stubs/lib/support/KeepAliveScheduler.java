// Stand-in for emoji2 EmojiCompat.MetadataRepoLoaderCallback (not the app's helper.KeepAliveScheduler) (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package support;

public class KeepAliveScheduler {
    public void onFailure(Throwable error) {
    }
}
