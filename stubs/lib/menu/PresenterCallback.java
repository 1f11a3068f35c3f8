// Stand-in for appcompat's MenuPresenter.Callback (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public interface PresenterCallback {
    boolean onSubMenuOpened(MenuModel menu);

    void onMenuClosed(MenuModel menu, boolean allMenusAreClosing);
}
