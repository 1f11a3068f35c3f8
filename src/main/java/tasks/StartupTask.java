/*
 * Startup work selected by kind. Kind 0 creates a one-thread executor and queues kind 1 on it, and
 * kind 1 writes the profile through ProfileSupport on that worker. Any other kind syncs
 * application locales on API 33 and later. When the locale metadata service component is not yet
 * enabled, it restores stored locale tags if the platform reports none, and then enables the
 * component so later runs skip this work. Every run of that branch ends by marking
 * Delegate.localesSynced.
 */
package tasks;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import compat.Delegate;
import compat.DelegateImpl;
import compat.LocaleLists;
import compat.LocaleManagers;

import containers.ArrayBagIterator;

import locale.Locales;
import locale.PlatformLocales;

import prefs.LocaleStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int kind;

    public final Context context;

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Core size 0, at most one thread, zero keep-alive and an unbounded queue, so a worker
            // thread is created for this task and can end once the queue drains.
            case 0:
                ( new ThreadPoolExecutor(
                        0,
                        1,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>()
                ) ).execute(new StartupTask(context, 1));
                break;
            case 1:
                // Runs on the pool thread started by kind 0, which keeps the profile write off the
                // thread that ran kind 0.
                ProfileSupport.writeProfile(
                        context,
                        new DirectExecutor(),
                        ProfileSupport.defaultCallback,
                        false
                );
                break;
            default:
                final int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    Locales locale;
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED. Once the component is
                    // enabled below, later runs skip the whole sync.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        if (sdk < Build.VERSION_CODES.TIRAMISU) {
                            Locales storedLocales = Delegate.storedLocales;
                            if (storedLocales != null) {
                                locale = storedLocales;
                            } else {
                                locale = Locales.EMPTY;
                            }
                        } else {
                            Object systemService = null;
                            // Takes the locale service from the first delegate whose weak
                            // reference is still live and whose context is set. Cleared references
                            // and delegates without a context are skipped.
                            ArrayBagIterator iterator = new ArrayBagIterator(Delegate.activeDelegates);
                            while (iterator.hasNext()) {
                                Delegate delegate = (Delegate) ((WeakReference) iterator.next()).get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ( (DelegateImpl) delegate ).context;
                                if (delegateContext == null) {
                                    continue;
                                }
                                systemService = delegateContext.getSystemService("locale");
                                break;
                            }
                            if (systemService != null) {
                                LocaleList localeList = LocaleManagers.getApplicationLocales(systemService);
                                locale = new Locales(new PlatformLocales(localeList));
                            } else {
                                locale = Locales.EMPTY;
                            }
                        }
                        // Stored tags are pushed to the platform only when it reports no
                        // application locales, so a list that is already set there is left as it
                        // is.
                        if (locale.impl.list.isEmpty()) {
                            String tags = LocaleStore.readLocaleTags(context);
                            Object localeService = context.getSystemService("locale");
                            if (localeService != null) {
                                LocaleManagers.setApplicationLocales(localeService, LocaleLists.fromTags(tags));
                            }
                        }
                        // Flag 1 is PackageManager.DONT_KILL_APP, so enabling the component does
                        // not stop the running app.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every path through this branch, including below API 33 and when the
                // component was already enabled.
                Delegate.localesSynced = true;
                break;
        }
    }
}
