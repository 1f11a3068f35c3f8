// Stand-in for emoji2's named ThreadFactory of ConcurrencyHelpers (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.emoji2.text;

public class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    public NamedThreadFactory(String name) {
    }

    @Override
    public Thread newThread(Runnable r) {
        // Ignores the name, unlike emoji2, which names each thread.
        return new Thread(r);
    }
}
