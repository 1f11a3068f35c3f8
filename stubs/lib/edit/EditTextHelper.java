// Stand-in for an EditText helper of androidx (emoji2's EmojiEditTextHelper, as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package edit;

public class EditTextHelper {
    public EditTextHelper(android.widget.EditText editText) {
    }
}
