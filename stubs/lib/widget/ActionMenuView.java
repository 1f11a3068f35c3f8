// Stand-in for appcompat's ActionMenuView with its fields (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public class ActionMenuView {
    public androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener mOnMenuItemClickListener;
    public MenuClickRelay mMenuBuilderCallback;
}
