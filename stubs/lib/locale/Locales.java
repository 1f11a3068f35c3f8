// Stand-in for core's LocaleListCompat (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package locale;

public class Locales {
    public static final Locales EMPTY = new Locales(null);
    public final PlatformLocales impl;

    public Locales(PlatformLocales impl) {
        this.impl = impl;
    }
}
