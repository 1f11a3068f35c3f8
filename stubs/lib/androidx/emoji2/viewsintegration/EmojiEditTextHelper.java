// Stand-in for emoji2's EmojiEditTextHelper (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.viewsintegration;

public class EmojiEditTextHelper {
    public EmojiEditTextHelper(android.widget.EditText editText) {
    }
}
