/*
 * Receives one app's size result and adds its cache sizes to the receiver's totalCache. When the
 * last outstanding callback arrives, it compares the total with the notfClearCache preference and
 * sends code 1 or 11 to the receiver's handler.
 */
package com.tornerix.touchcleaner;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

class CacheStatsObserver extends IPackageStatsObserver.Stub {
    CacheStatsObserver(CacheSizeThread thread) {
        cacheThread = thread;
    }

    final CacheSizeThread cacheThread;

    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
        // Callbacks come on several binder threads at once; one run's observers share its thread
        // as the lock, so the total and the countdown take them one at a time.
        synchronized (cacheThread) {
            // Internal cache counts only above 12 × 1024 = 12,288 bytes: 10,000 bytes is skipped,
            // 50,000 is added.
            if (pStats.cacheSize > 12 * 1024) {
                cacheThread.receiver.totalCache = pStats.cacheSize + cacheThread.receiver.totalCache;
            }
            // External cache must exceed 8 KiB before Marshmallow; from Marshmallow any non-zero
            // size counts.
            if ((pStats.externalCacheSize > 8 * 1024 && !cacheThread.receiver.marshmallowAndAbove) ||
                    (pStats.externalCacheSize != 0 && cacheThread.receiver.marshmallowAndAbove))
                cacheThread.receiver.totalCache = pStats.externalCacheSize + cacheThread.receiver.totalCache;
            AutoNotificationReceiver.totalAppsG--;
            // Zero or below means every request of this run has reported; the default limit
            // 209715200 is 200 × 1024 × 1024 bytes.
            if (AutoNotificationReceiver.totalAppsG <= 0) {
                long limit = Long.parseLong(cacheThread.prefs.getString("notfClearCache", "209715200"));
                HomeActivity.appendLog("Checking cache: " + cacheThread.receiver.totalCache + ", " + limit);
                if (cacheThread.receiver.totalCache >= limit)
                    cacheThread.receiver.messageHandler.sendEmptyMessage(1);
                else
                    cacheThread.receiver.messageHandler.sendEmptyMessage(11);
            }
        }
    }
}
