// Stand-in for AppCompat's AlertController; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AlertController {
    public View mCustomTitleView;
    public CharSequence mTitle;
    public TextView mTitleView;
    public Drawable mIcon;
    public ImageView mIconView;
    public CharSequence mMessage;
    public TextView mMessageView;
    public int mListLayout;
    public int mSingleChoiceItemLayout;
    public int mListItemLayout;
    public ListAdapter mAdapter;
    public int mCheckedItem;
    public ListView mListView;

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    }
}
