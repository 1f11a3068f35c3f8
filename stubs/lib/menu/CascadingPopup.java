// Stand-in for appcompat's CascadingMenuPopup (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public class CascadingPopup {
    public android.os.Handler handler;
    public java.util.ArrayList showingMenus;
}
