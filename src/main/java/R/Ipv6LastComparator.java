/*
 * Orders InetAddress values so that IPv6 addresses sort after all others; addresses of the same
 * family compare equal, so a stable sort keeps their resolver order.
 */
package R;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

public final class Ipv6LastComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        Integer first = Integer.valueOf(((InetAddress) left) instanceof Inet6Address ? 1 : 0);
        Integer second = Integer.valueOf(((InetAddress) right) instanceof Inet6Address ? 1 : 0);
        return first == second ? 0 : first.compareTo(second);
    }
}
