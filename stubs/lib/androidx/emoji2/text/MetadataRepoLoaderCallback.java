// Stand-in for emoji2 EmojiCompat.MetadataRepoLoaderCallback (as far as known); only so that the library code kept in app/call2/DeferredTask, app/call2/DispatchRunnable and app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class MetadataRepoLoaderCallback {
    public void onLoaded(MetadataRepo repo) {
    }

    public void onFailed(Throwable error) {
    }
}
