// Stand-in for emoji2 EmojiCompat (as far as known) under the shrinker's name; only so that the library code kept in app/call2/RingtoneRepeatRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class j_2 {
    public static Object k;

    public static j_2 a() {
        return null;
    }

    public void c() {
    }
}
