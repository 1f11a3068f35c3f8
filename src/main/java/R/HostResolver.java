/*
 * Resolves one host name to every address the system resolver returns and hands them back as a
 * list from call; lookup failures propagate as UnknownHostException.
 */
package R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import java.util.Arrays;

import kotlin.collections.CollectionsKt;

public final class HostResolver implements Callable {

    public final String host;

    public HostResolver(String host) {
        this.host = host;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws UnknownHostException {
        InetAddress[] allByName = InetAddress.getAllByName(host);
        // Only two or more addresses get a fresh ArrayList; zero and one use Kotlin read-only
        // lists, so callers should not modify the result.
        switch (allByName.length) {
            case 0:
                return CollectionsKt.emptyList();
            case 1:
                return CollectionsKt.listOf(allByName[0]);
            default:
                return new ArrayList(Arrays.asList(allByName));
        }
    }
}
