// Stand-in for emoji2's EmojiCompat.MetadataRepoLoader (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public interface MetadataRepoLoader {
    void load(MetadataRepoLoaderCallback callback);
}
