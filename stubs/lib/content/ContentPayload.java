// Stand-in for core's ContentInfoCompat (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package content;

public class ContentPayload {
    public ContentPayload(ContentData data) {
    }
}
