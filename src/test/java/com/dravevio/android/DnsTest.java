/*
 * Checks the DnsResolver cache and its fallback on failure, and the ordering given by
 * Ipv6LastComparator. Age is simulated by putting a ResolvedAddresses entry with a backdated
 * timestamp straight into the resolver's static dnsCache map, so no test waits on the clock. The
 * cache belongs to DnsResolver.INSTANCE and is kept between lookups, so each step sees the entry
 * that the step before it left.
 */
package com.dravevio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import R.DnsResolver;
import R.Ipv6LastComparator;
import R.ResolvedAddresses;

/** DNS for the client: the resolver's cache (fresh 2 min), its stale fallback (30 min) and IPv4 before IPv6. */
@RunWith(RobolectricTestRunner.class)
public class DnsTest {

    @Test
    public void cacheAndStaleFallback() throws Exception {
        // A literal resolves without any name server; the cache key is the name as given.
        String host = "127.0.0.17";
        List<InetAddress> first = DnsResolver.INSTANCE.lookup(host);
        assertEquals(host, first.get(0).getHostAddress());
        // assertSame proves the second lookup returned the cached list object itself, not a new
        // resolution.
        assertSame("fresh", first, DnsResolver.INSTANCE.lookup(host));
        // At 119 s, just under the two minutes, the entry still counts as fresh.
        age(host, first, 119_000);
        assertSame("fresh for 2 minutes", first, DnsResolver.INSTANCE.lookup(host));
        // At 121 s the entry is stale, so the lookup resolves again; the result is a new list with
        // the same addresses.
        age(host, first, 121_000);
        List<InetAddress> second = DnsResolver.INSTANCE.lookup(host);
        assertNotSame("resolved again after 2 minutes", first, second);
        assertEquals(first, second);

        // A failed lookup (a malformed name fails at once, no name server asked) falls back to an entry up to 30
        // minutes old; an older one is no help.
        String bad = "[::1";
        // The malformed name's entry is given the addresses of second, so returning that exact
        // list proves that the fallback was used.
        age(bad, second, 29 * 60_000);
        assertSame(second, DnsResolver.INSTANCE.lookup(bad));
        // At 31 minutes the entry is too old to fall back on, so the lookup failure reaches the
        // caller as an UnknownHostException.
        age(bad, second, 31 * 60_000);
        try {
            DnsResolver.INSTANCE.lookup(bad);
            fail("no fallback after 30 minutes");
        } catch (Exception expected) {
            assertTrue(expected instanceof UnknownHostException);
        }
    }

    @Test
    public void ipv4First() throws Exception {
        InetAddress[] mixed = {InetAddress.getByName("::1"), InetAddress.getByName("10.0.0.1"),
                InetAddress.getByName("fe80::2"), InetAddress.getByName("127.0.0.1")};
        Arrays.sort(mixed, new Ipv6LastComparator());
        assertArrayEquals(new InetAddress[]{InetAddress.getByName("10.0.0.1"), InetAddress.getByName("127.0.0.1"),
                InetAddress.getByName("::1"), InetAddress.getByName("fe80::2")}, mixed);
    }

    /** The resolver's cache times entries by the wall clock, so the test dates the entry back instead of waiting. */
    @SuppressWarnings("unchecked")
    private static void age(String host, List<InetAddress> addresses, long millis) throws Exception {
        Field cache = DnsResolver.class.getDeclaredField("dnsCache");
        cache.setAccessible(true);
        ((Map<String, ResolvedAddresses>) cache.get(null)).put(host, new ResolvedAddresses(addresses, System.currentTimeMillis() - millis));
    }
}
