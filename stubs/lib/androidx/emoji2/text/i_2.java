// Stand-in for emoji2's EmojiCompat.MetadataRepoLoader (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public interface i_2 {
    void d(support.MetadataRepoLoaderCallback callback);
}
