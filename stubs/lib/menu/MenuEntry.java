// Stand-in for appcompat's MenuItemImpl (as far as known) under the shrinker's name; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package menu;

public class MenuEntry {
}
