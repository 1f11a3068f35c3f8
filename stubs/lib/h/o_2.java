// Stand-in for the DialogInterface.OnKeyListener type of AlertParams.mOnKeyListener under the shrinker's name; only so that the library code kept in R/SocketListener.java compiles. Nothing in the app calls it.
package h;

import android.content.DialogInterface;

public interface o_2 extends DialogInterface.OnKeyListener {
}
