// Stand-in for emoji2 MetadataListReader / EmojiCompat.MetadataRepoLoaderCallback (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package support;

import java.nio.ByteBuffer;

public class MetadataCallback {
    public static Object readMetadata(ByteBuffer buffer) {
        return null;
    }

    public void onLoaded(androidx.emoji2.text.MetadataRepo repo) {
    }

    public void onFailed(Throwable error) {
    }
}
