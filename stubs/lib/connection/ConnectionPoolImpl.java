// Stand-in for okhttp's RealConnectionPool (as far as known); only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package connection;

public class ConnectionPoolImpl {
    public ConnectionPoolImpl(okhttp3.internal.concurrent.TaskRunner taskRunner, java.util.concurrent.TimeUnit timeUnit) {
    }
}
