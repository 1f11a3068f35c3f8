// Stand-in for appcompat's ActionMenuPresenter (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public class OverflowPresenter {
    public menu.MenuModel menu;
    public menu.PresenterCallback callback;
}
