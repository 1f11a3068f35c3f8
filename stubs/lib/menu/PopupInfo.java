// Stand-in for appcompat's CascadingMenuPopup.CascadingMenuInfo (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public class PopupInfo {
    public MenuModel menu;
}
