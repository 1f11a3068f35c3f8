// Stand-in for appcompat Toolbar's menu callback relay (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public class MenuClickRelay implements androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener {
    public Owner owner;

    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {
        return false;
    }

    public void onMenuChanged(menu.MenuModel menu) {
    }

    public static class Owner {
        public Listener menuListener;
    }

    public static class Listener {
        public void notifyItemClicked() {
        }
    }
}
