// Stand-in for AppCompat's AlertController.AlertParams under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

public class c_2 {
    public ContextThemeWrapper a;
    public LayoutInflater b;
    public Drawable c;
    public CharSequence d;
    public View e;
    public String f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    public DialogInterface.OnCancelListener k;
    public DialogInterface.OnKeyListener l;
    public CharSequence[] m;
    public Object n;
    public DialogInterface.OnClickListener o;
    public boolean p;
    public int q;

    public c_2(ContextThemeWrapper a) {
        this.a = a;
    }
}
