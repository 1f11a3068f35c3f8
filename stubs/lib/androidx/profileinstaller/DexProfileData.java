// Stand-in for profileinstaller's DexProfileData (as far as known); only so that the library code kept in tasks/AssetFetcher compiles. Nothing in the app calls it.
package androidx.profileinstaller;

public class DexProfileData {
}
