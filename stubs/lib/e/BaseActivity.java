// Stand-in for androidx.activity.ComponentActivity under the shrinker's name; only so that the library code kept in R/SessionTask.java compiles. Nothing in the app calls it.
package e;

import android.app.Activity;

public class BaseActivity extends Activity {
}
