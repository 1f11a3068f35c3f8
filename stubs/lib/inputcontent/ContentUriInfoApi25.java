// Stand-in for core's InputContentInfoCompat.InputContentInfoCompatApi25Impl (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package inputcontent;

public class ContentUriInfoApi25 {
    public ContentUriInfoApi25(android.net.Uri contentUri, android.content.ClipDescription description, android.net.Uri linkUri) {
    }
}
