// Stand-in for emoji2 FontRequestEmojiCompatConfig (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DispatchRunnable compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class q_2 {
    public p_2 a;
}
