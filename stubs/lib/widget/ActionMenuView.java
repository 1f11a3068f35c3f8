// Stand-in for appcompat's ActionMenuView with its shrunk fields (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public class ActionMenuView {
    public androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener z;
    public MenuClickRelay u;
}
