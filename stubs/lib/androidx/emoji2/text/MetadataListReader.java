// Stand-in for emoji2 MetadataListReader (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.emoji2.text;

import java.nio.ByteBuffer;

public class MetadataListReader {
    public static Object read(ByteBuffer buffer) {
        return null;
    }
}
