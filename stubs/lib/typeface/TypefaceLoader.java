// Stand-in for androidx.core TypefaceCompat's impl (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontInfo;

public class TypefaceLoader {
    public static TypefaceLoader impl;

    public Typeface createFromFonts(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
