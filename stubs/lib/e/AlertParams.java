// Stand-in for AppCompat's AlertController.AlertParams; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

public class AlertParams {
    public ContextThemeWrapper mContext;
    public LayoutInflater mInflater;
    public Drawable mIcon;
    public CharSequence mTitle;
    public View mCustomTitleView;
    public String mMessage;
    public CharSequence mPositiveButtonText;
    public DialogInterface.OnClickListener mPositiveButtonListener;
    public CharSequence mNegativeButtonText;
    public DialogInterface.OnClickListener mNegativeButtonListener;
    public DialogInterface.OnCancelListener mOnCancelListener;
    public DialogInterface.OnKeyListener mOnKeyListener;
    public CharSequence[] mItems;
    public Object mAdapter;
    public DialogInterface.OnClickListener mOnClickListener;
    public boolean mIsSingleChoice;
    public int mCheckedItem;

    public AlertParams(ContextThemeWrapper context) {
        this.mContext = context;
    }
}
