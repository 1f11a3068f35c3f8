// Stand-in for profileinstaller's ProfileInstaller and ProfileVersion (as far as known); only so that the library code kept in tasks/StartupTask and tasks/AssetFetcher compiles. Nothing in the app calls it.
package tasks;

public class ProfileSupport {
    public static FetchCallback defaultCallback;
    public static byte[] api24Bytes;
    public static byte[] api26Bytes;
    public static byte[] api27Bytes;
    public static byte[] api28Bytes;
    public static byte[] api31Bytes;

    public static void writeProfile(android.content.Context context, java.util.concurrent.Executor executor, FetchCallback callback, boolean force) {
    }
}
