/*
 * Makes one new, unstarted thread per call; every thread gets the same name, and priority 4 is one
 * below Thread.NORM_PRIORITY.
 */
package R;

import java.util.concurrent.ThreadFactory;

/** DNS 解析用的守护线程工厂：线程名 rt-dns，优先级略低于默认。 */
public final class DnsThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "rt-dns");
        thread.setDaemon(true);
        thread.setPriority(4);
        return thread;
    }
}
