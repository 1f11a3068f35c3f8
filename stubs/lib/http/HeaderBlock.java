// Stand-in for okhttp's Headers (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package http;

public class HeaderBlock {
    public HeaderBlock(String[] namesAndValues) {
    }
}
