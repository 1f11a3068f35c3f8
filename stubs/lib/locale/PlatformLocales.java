// Stand-in for core's LocaleListPlatformWrapper (as far as known); only so that the library code kept in tasks/StartupTask compiles. Nothing in the app calls it.
package locale;

public class PlatformLocales {
    public final android.os.LocaleList list;

    public PlatformLocales(android.os.LocaleList list) {
        this.list = list;
    }
}
