// Stand-in for core's ContentInfoCompat.Compat (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package content;

public interface ContentData {
    int getSource();

    android.content.ClipData getClip();

    int getFlags();

    android.view.ContentInfo getContentInfo();
}
