// Stand-in for the hover Runnable of appcompat's CascadingMenuPopup (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public class HoverRunnable implements Runnable {
    public HoverRunnable(Object owner, PopupInfo nextInfo, androidx.appcompat.view.menu.MenuItemImpl entry, MenuModel menu) {
    }

    @Override
    public void run() {
    }
}
