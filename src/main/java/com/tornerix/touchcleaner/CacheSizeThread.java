/*
 * Runs the cache check off the receiver's thread. It lists launchable apps, sets the shared
 * countdown to their number, and asks the package manager for each app's sizes through
 * getPackageSizeInfo, found by reflection. Each request gets its own CacheStatsObserver holding
 * this thread, and results arrive later in those callbacks, not in run().
 */
package com.tornerix.touchcleaner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

class CacheSizeThread extends Thread {
    CacheSizeThread(final AutoNotificationReceiver receiver, final Context context,
                    final SharedPreferences prefs) {
        this.receiver = receiver;
        this.context = context;
        this.prefs = prefs;
    }

    final AutoNotificationReceiver receiver;
    final Context context;
    final SharedPreferences prefs;


    @Override
    @SuppressLint("NewApi")
    public void run() {
        try {
            receiver.allApps = receiver.getInstalledApps(context);
            // The countdown must be set before any request is made, because callbacks decrement
            // it; with no launchable apps nothing is requested and no result message is sent.
            AutoNotificationReceiver.totalAppsG = receiver.allApps.size();
            for (int i = 0; i < receiver.allApps.size(); i++) {
                PackageManager pm = context.getPackageManager();
                try {
                    Method getPackageSizeInfo = pm.getClass().getMethod(
                            "getPackageSizeInfo", String.class,
                            IPackageStatsObserver.class);
                    try {
                        getPackageSizeInfo.invoke(pm, ((AutoNotificationReceiver.BasicInfo) receiver.allApps
                                .get(i)).pname, new CacheStatsObserver(this));
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

    }
}
