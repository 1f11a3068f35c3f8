// Stand-in for emoji2 EmojiCompat.MetadataRepoLoaderCallback (as far as known); only so that the library code kept in app/call2/DispatchRunnable and app/call/TypedHolder compiles. Nothing in the app calls it.
package support;

public class MetadataRepoLoaderCallback {
    public void onFailure(Throwable error) {
    }
}
