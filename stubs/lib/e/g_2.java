// Stand-in for AppCompat's AlertDialog under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.app.Dialog;
import android.content.Context;

public class g_2 extends Dialog {
    public f f_2;

    public g_2(Context context, int theme) {
        super(context, theme);
    }

    public static int j(Context context, int resid) {
        return resid;
    }
}
