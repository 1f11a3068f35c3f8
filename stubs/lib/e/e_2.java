// Stand-in for AppCompat's AlertController.CheckedItemAdapter under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.Context;
import android.widget.ArrayAdapter;

public class e_2 extends ArrayAdapter<CharSequence> {
    public e_2(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
