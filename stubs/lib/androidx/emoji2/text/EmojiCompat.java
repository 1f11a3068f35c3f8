// Stand-in for emoji2 EmojiCompat (as far as known); only so that the library code kept in app/call2/RingtoneRepeatRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class EmojiCompat {
    public static Object instance;

    public static EmojiCompat get() {
        // Null in this stub; emoji2 throws when it is not initialized.
        return null;
    }

    public void load() {
    }
}
