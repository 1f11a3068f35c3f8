// Stand-in for appcompat's AppCompatDelegate (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package compat;

public abstract class Delegate {
    public static locale.Locales storedLocales;
    public static androidx.collection.ArraySet activeDelegates;
    public static boolean localesSynced;
}
