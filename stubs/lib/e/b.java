// Stand-in for the item-click listener of AppCompat's AlertController.AlertParams.createListView under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package e;

import android.view.View;
import android.widget.AdapterView;

public class b implements AdapterView.OnItemClickListener {
    public b(c_2 params, f controller) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
