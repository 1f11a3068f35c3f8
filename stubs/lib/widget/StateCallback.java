// Stand-in for a page-change callback of an androidx widget (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package widget;

public interface StateCallback {
    void onPageSelected(int position);

    void onScrollStateChanged(int state);

    void onPageScrolled(int position, float offset);
}
