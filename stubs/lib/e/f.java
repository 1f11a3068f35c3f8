// Stand-in for AppCompat's AlertController under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class f {
    public View u;
    public CharSequence d_3;
    public TextView s;
    public Drawable q;
    public ImageView r;
    public CharSequence e;
    public TextView t;
    public int y;
    public int z;
    public int A;
    public ListAdapter v;
    public int w;
    public ListView f;

    public void b(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    }
}
