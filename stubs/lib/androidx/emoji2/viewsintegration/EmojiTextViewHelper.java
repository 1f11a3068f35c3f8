// Stand-in for emoji2's EmojiTextViewHelper (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.viewsintegration;

public class EmojiTextViewHelper {
    public EmojiTextViewHelper(android.widget.TextView textView) {
    }
}
