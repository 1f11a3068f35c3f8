// Stand-in for a TextView helper of androidx (emoji2's EmojiTextViewHelper, as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package text;

public class TextViewHelper {
    public TextViewHelper(android.widget.TextView textView) {
    }
}
