// Stand-in for the LocaleList helpers of appcompat (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package compat;

public class LocaleLists {
    public static android.os.LocaleList fromTags(String tags) {
        return null;
    }
}
