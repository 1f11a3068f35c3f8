// Stand-in for appcompat's AppCompatDelegate.Api33Impl (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package compat;

public class LocaleManagers {
    public static android.os.LocaleList getApplicationLocales(Object localeManager) {
        return null;
    }

    public static void setApplicationLocales(Object localeManager, android.os.LocaleList locales) {
    }
}
