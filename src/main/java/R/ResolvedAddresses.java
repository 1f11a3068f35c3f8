package R;

import java.util.List;

/**
 * Pairs a list of addresses with the timestamp value it was stored under.
 */
public final class ResolvedAddresses {

    public final List addresses;

    public final long timestamp;

    public ResolvedAddresses(List list, long j) {
        this.addresses = list;
        this.timestamp = j;
    }
}
