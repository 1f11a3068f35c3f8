// Stand-in for core's InputContentInfoCompat.InputContentInfoCompatBaseImpl (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package inputcontent;

public class ContentUriInfoLegacy {
    public ContentUriInfoLegacy(android.net.Uri contentUri, android.content.ClipDescription description, android.net.Uri linkUri) {
    }
}
