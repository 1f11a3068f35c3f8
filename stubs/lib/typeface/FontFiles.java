// Stand-in for androidx.core TypefaceCompatUtil.mmap (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package typeface;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public class FontFiles {
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        return null;
    }
}
