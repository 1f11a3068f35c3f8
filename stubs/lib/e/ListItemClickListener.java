// Stand-in for the item-click listener of AppCompat's AlertController.AlertParams.createListView; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.view.View;
import android.widget.AdapterView;

public class ListItemClickListener implements AdapterView.OnItemClickListener {
    public ListItemClickListener(AlertParams params, AlertController controller) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
