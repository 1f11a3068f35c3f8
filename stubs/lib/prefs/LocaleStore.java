// Stand-in for appcompat's AppLocalesStorageHelper (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package prefs;

public class LocaleStore {
    public static String readLocaleTags(android.content.Context context) {
        return "";
    }
}
