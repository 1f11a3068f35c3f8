// Stand-in for androidx.core FontsContractCompat.FontInfo (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package fonts;

import android.net.Uri;

public class FontResult {
    public int resultCode;
    public Uri uri;
}
