/*
 * Resolves host names for OkHttp through the shared dnsCache, falling back from a fresh entry to a
 * new lookup to a stale entry. lookup answers from a fresh entry first; otherwise it takes one of
 * the permits, runs lookupWithTimeout on the woven pool, reorders multi-address results with
 * Ipv6LastComparator, and stores the list with its arrival time. Failed lookups never touch the
 * cache, so an old entry keeps serving until it ages past the fallback window.
 */
package R

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Dns

/**
 * 带硬超时、缓存和并发上限的 DNS 解析。
 * - 新结果缓存 2 分钟；解析失败或并发已满时，30 分钟内的旧结果可兜底。
 */
object DnsResolver : Dns {
    /**
     * An entry stored at time 0 is returned as is at 90000 ms, but at 150000 ms it triggers a new
     * lookup.
     */
    private const val CACHE_FRESH_MS = 2L * 60 * 1000
    /**
     * The same entry from time 0 can still serve as a fallback until 1800000 ms.
     */
    private const val CACHE_STALE_MS = 30L * 60 * 1000

    /**
     * Keyed by the exact hostname string; successful lookups overwrite the entry and nothing ever
     * removes one.
     */
    private val dnsCache = ConcurrentHashMap<String, ResolvedAddresses>()
    /**
     * Each lookup submits one task, and cancel(true) on timeout interrupts that task's worker
     * thread.
     */
    private val woven = Executors.newCachedThreadPool(DnsThreadFactory())
    // 同时真正去解析的并发上限。
    private val lookupPermits = java.util.concurrent.Semaphore(4)

    /**
     * Waits at most 4000 ms for the HostResolver result. An ExecutionException from the task or an
     * interrupt of the caller passes through unchanged, and the result cast is unchecked.
     */
    @Throws(InterruptedException::class, UnknownHostException::class, ExecutionException::class)
    fun lookupWithTimeout(hostname: String): List<InetAddress> {
        val future = woven.submit(HostResolver(hostname))
        try {
            @Suppress("UNCHECKED_CAST")
            return future.get(4000L, TimeUnit.MILLISECONDS) as List<InetAddress>
        } catch (e: TimeoutException) {
            future.cancel(true)
            throw UnknownHostException("DNS 解析超时（4000ms）：$hostname")
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        val cached = dnsCache[hostname]
        if (cached != null && now - cached.timestamp < CACHE_FRESH_MS) {
            Log.d("RoomTalk.Dns", "命中缓存：$hostname → ${cached.addresses.size} 个地址")
            return cached.addresses
        }
        // 并发闸：拿不到 permit 说明已有 4 条解析在进行。不排队，
        // 直接用旧 IP 兜底；连旧的都没有才抛错。拿到 permit 的正常执行，finally 归还。
        if (!lookupPermits.tryAcquire()) {
            if (cached != null && now - cached.timestamp < CACHE_STALE_MS) {
                Log.w("RoomTalk.Dns", "解析并发已满，用旧 IP 兜底：$hostname")
                return cached.addresses
            }
            throw UnknownHostException("DNS 解析并发已满且无可用缓存：$hostname")
        }
        try {
            // 硬超时包一层，免得解析卡住连接线程。
            val resolved = lookupWithTimeout(hostname)
            // 只有多于 1 个地址才排序。
            val addrs: List<InetAddress> = when {
                // Empty or single results skip sorting and are copied into a new list.
                resolved.size <= 1 -> resolved.toList()
                else -> {
                    val arr = resolved.toTypedArray()
                    // Arrays.sort on objects is stable, so addresses the comparator ranks equal
                    // keep resolver order.
                    java.util.Arrays.sort(arr, Ipv6LastComparator())
                    arr.toList()
                }
            }
            // Stamped with a new clock reading rather than now, so the fresh window starts when
            // the result arrived.
            dnsCache[hostname] = ResolvedAddresses(addrs, System.currentTimeMillis())
            Log.i("RoomTalk.Dns", "解析成功：$hostname → ${addrs.joinToString { it.hostAddress }}")
            return addrs
        } catch (t: Throwable) {
            // 失败：有旧 IP（≤30 分钟）就用旧的兜底。
            if (cached != null && System.currentTimeMillis() - cached.timestamp < CACHE_STALE_MS) {
                Log.w("RoomTalk.Dns", "解析失败（${t.message ?: t.javaClass.simpleName}），回退旧 IP：$hostname")
                return cached.addresses
            }
            Log.w("RoomTalk.Dns", "解析失败且无旧 IP 可用：$hostname", t)
            // Because Throwable is caught, InterruptedException and ExecutionException never leave
            // lookup; they become an UnknownHostException carrying only the host name.
            throw if (t is UnknownHostException) t else UnknownHostException("DNS 解析失败：$hostname")
        } finally {
            lookupPermits.release()
        }
    }
}
