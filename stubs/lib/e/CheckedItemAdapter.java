// Stand-in for AppCompat's AlertController.CheckedItemAdapter; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.content.Context;
import android.widget.ArrayAdapter;

public class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
    public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
