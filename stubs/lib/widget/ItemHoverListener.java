// Stand-in for appcompat's MenuItemHoverListener (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public interface ItemHoverListener {
    void onHoverEnter(menu.MenuModel menu, androidx.appcompat.view.menu.MenuItemImpl entry);

    void onHoverExit(menu.MenuModel menu, androidx.appcompat.view.menu.MenuItemImpl entry);
}
