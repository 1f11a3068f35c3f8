// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback (as far as known; not the app's helper.KeepAliveScheduler) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package platform;

public abstract class KeepAliveScheduler {
}
