// Stand-in for appcompat's SubMenuBuilder (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public class NestedMenu extends MenuModel {
    public androidx.appcompat.view.menu.MenuItemImpl item;
    public MenuModel parent;
}
