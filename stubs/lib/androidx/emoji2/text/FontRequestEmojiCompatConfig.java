// Stand-in for emoji2 FontRequestEmojiCompatConfig (as far as known); only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class FontRequestEmojiCompatConfig {
    public FontRequestMetadataLoader metadataLoader;
}
