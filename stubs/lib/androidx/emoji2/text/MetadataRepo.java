// Stand-in for emoji2 MetadataRepo (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import android.graphics.Typeface;

public class MetadataRepo {
    public MetadataRepo(Typeface typeface, Object metadata) {
    }
}
