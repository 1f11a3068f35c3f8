// Stand-in for profileinstaller's ProfileInstallerInitializer; only so that the library code kept in tasks/TaskRunner (its import) compiles. Nothing in the app calls it.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
