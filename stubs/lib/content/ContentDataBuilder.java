// Stand-in for core's ContentInfoCompat.BuilderCompat (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package content;

public interface ContentDataBuilder {
    void setLinkUri(android.net.Uri uri);

    ContentPayload build();

    void setExtras(android.os.Bundle extras);

    void setFlags(int flags);
}
