// Stand-in for AppCompat's AlertDialog; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.app.Dialog;
import android.content.Context;

public class AlertDialog extends Dialog {
    public AlertController mAlert;

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static int resolveDialogTheme(Context context, int resid) {
        // Returns resid unchanged; AppCompat resolves the dialog theme attribute when resid is not
        // a full resource id.
        return resid;
    }
}
