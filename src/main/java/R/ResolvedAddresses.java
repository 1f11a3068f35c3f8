/*
 * Pairs a list of resolved addresses with a timestamp, both fixed by the constructor.
 */
package R;

import java.net.InetAddress;
import java.util.List;

public final class ResolvedAddresses {

    public final List<InetAddress> addresses;

    public final long timestamp;

    public ResolvedAddresses(List<InetAddress> addresses, long timestamp) {
        this.addresses = addresses;
        this.timestamp = timestamp;
    }
}
