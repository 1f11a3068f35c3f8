// Stand-in for appcompat's MenuBuilder.Callback (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public interface MenuModelCallback {
    boolean onMenuItemSelected(MenuModel menu, android.view.MenuItem menuItem);

    void onMenuChanged(MenuModel menu);
}
