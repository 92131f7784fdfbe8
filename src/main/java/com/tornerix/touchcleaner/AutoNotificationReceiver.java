/*
 * Runs periodic device checks started by broadcasts and turns their results into notifications. An
 * ACTION_NOTIFICATION broadcast names a check. The cache check runs on a CacheSizeThread whose
 * per-app callbacks add up the sizes, while the RAM and obsolete-APK checks run inline. Each
 * finished check posts a code to messageHandler, which pushes or cancels the matching
 * notification. Pushes are throttled per type against the time that an
 * ACTION_UPDATE_NOTIFICATION_TIME broadcast stores when the notification's delete intent fires.
 * Results pass through the instance fields totalCache, ramAvail and obsoleteAPKsSize, plus the
 * static counter totalAppsG.
 */
package com.tornerix.touchcleaner;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver for the alarm tick. Decides which check to run and pushes or
 * cancels the matching notification.
 */
public class AutoNotificationReceiver extends BroadcastReceiver {
    /**
     * Action and extra names shared with the intents built in pushNotification; the *_NI values
     * select the check in onReceive.
     */
    public final static String ACTION_NOTIFICATION = "ACTION_NOTIFICATION",
            NOTIFICATION_TYPE = "ONE_TC_NOTIFICATION_INTENT_TYPE",
            CACHECLEAR_NI = "ONE_TC_CACHECLEAR_NOTIFICATION_INTENT",
            CLEANRAM_NI = "ONE_TC_CLEANRAM_NOTIFICATION_INTENT",
            DELETEOBSOLETEAPKS_NI = "ONE_TC_DELETE_OBSOLETE_APKS_NOTIFICATION_INTENT",
            ACTION_UPDATE_NOTIFICATION_TIME = "ACTION_UPDATE_NOTIFICATION_TIME";

    /**
     * Label and package name of one launchable app, as collected by getInstalledApps.
     */
    class BasicInfo {
        public String appname = "";
        public String pname = "";

        private BasicInfo() {}
    }

    // Minimum time between two notifications of the same type, counted from
    // the moment the last one was dismissed.
    public static Long TIME_GAP_CACHE_NOTF = 86400000l,
            TIME_GAP_RAM_NOTF = 10800000l,
            TIME_GAP_OBSOLETE_APKS_NOTF = 604800000l;

    /**
     * Set by onReceive; pushNotification, cancelNotification and checkPushNotificationLastTime all
     * read it, so they need an earlier onReceive on this instance.
     */
    public Context context;

    /**
     * Running cache total in bytes, summed by CacheStatsObserver callbacks and reset by
     * MessageHandler after code 1.
     */
    public long totalCache = 0;
    String ramAvail = "";
    long obsoleteAPKsSize = 0;
    /**
     * Raw list of BasicInfo entries filled by CacheSizeThread.
     */
    public ArrayList allApps;
    /**
     * Static countdown of outstanding size callbacks: CacheSizeThread sets it to the app count and
     * each callback decrements it; the cache result is sent when it reaches zero or below.
     */
    public static int totalAppsG = 0;
    /**
     * Read by CacheStatsObserver to choose the external cache threshold.
     */
    final boolean marshmallowAndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Handler that pushes or cancels notifications once a check completes.
     */
    Handler messageHandler = new MessageHandler(this);

    @Override
    public void onReceive(Context context, Intent intent) {
        HomeActivity.appendLog("OnReceiver" + intent.getAction());
        this.context = context;
        Bundle bundle = intent.getExtras();
        // Broadcasts without extras or without an action are ignored.
        if (bundle != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_NOTIFICATION)) {
                String notificationType = bundle.getString(NOTIFICATION_TYPE);
                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (notificationType.equals(CACHECLEAR_NI)) {
                    // The size calculation pushes the notification when it finishes
                    HomeActivity.appendLog("Checking cache");
                    new CacheSizeThread(this, context, appPrefs).start();
                }
                else if (notificationType.equals(CLEANRAM_NI)) {
                    // Any exception, for example a non-numeric notfCleanRAM value, ends the check
                    // without sending a message.
                    try {

                        HomeActivity.appendLog("Checking RAM");
                        ActivityManager activityManager = (ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(mi);
                        long availMem = mi.availMem;
                        long totalMem;
                        // MemoryInfo.totalMem exists only from Jelly Bean, so older releases read
                        // the total through RAMCleaner.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            totalMem = mi.totalMem;
                        else
                            totalMem = RAMCleaner.getTotalMemory();
                        long limit = Long.parseLong(appPrefs.getString("notfCleanRAM", "15"));
                        HomeActivity.appendLog("Checking RAM: " + availMem + ", " + ((totalMem / 100) * limit));
                        // The preference is a percentage of total memory: with totalMem
                        // 2,000,000,000 and limit 15 the threshold is 20,000,000 × 15 =
                        // 300,000,000 bytes. Below it, 250,000,000 available gives 25,000,000,000
                        // / 2,000,000,000 = 12 by integer division, so ramAvail becomes "12%" and
                        // code 2 is sent; otherwise code 12 cancels.
                        if (availMem < (limit * (totalMem / 100))) {
                            ramAvail = Math.round((availMem * 100) / totalMem) + "%";
                            messageHandler.sendEmptyMessage(2);
                        } else
                            messageHandler.sendEmptyMessage(12);
                    } catch (Exception ex) {
                    }
                }
                else if (notificationType.equals(DELETEOBSOLETEAPKS_NI)) {
                    try {
                        // The returned byte size is compared with the notfDeleteObsoleteAPKs
                        // preference; reaching or exceeding it sends code 3, otherwise 13.
                        obsoleteAPKsSize = ObsoleteAPKs.deleteObsoleteAPKs(context, false);
                        long limit = Long.parseLong(appPrefs.getString("notfDeleteObsoleteAPKs",
                                "209715200"));
                        HomeActivity.appendLog("Checking Obsolete APKs. Limit value = " + limit);
                        HomeActivity.appendLog("Checking cache: " + obsoleteAPKsSize + ", " + limit);
                        if (obsoleteAPKsSize >= limit)
                            messageHandler.sendEmptyMessage(3);
                        else
                            messageHandler.sendEmptyMessage(13);
                    } catch (Exception ex) {
                    }
                }
            } else if (intent.getAction().equals(ACTION_UPDATE_NOTIFICATION_TIME)) {
                // Here the type is an int extra, the notification id that pushNotification put on
                // the delete intent.
                int i = bundle.getInt(NOTIFICATION_TYPE);
                HomeActivity.appendLog("Notification" + i);
                updateLastNotificationTime(i, context);
            }
        }
    }

    /**
     * Builds and posts the notification with id type (11, 12 or 13); posting the same type again
     * replaces the earlier one, and cancelNotification removes it by the same id.
     */
    public void pushNotification(int type, String title, String text) {
        int iconResId = R.drawable.notification_icon;
        int build = Build.VERSION.SDK_INT;
        HomeActivity.appendLog("Pushing notification. " + text);

        // Before KitKat every type uses the launcher icon; from KitKat, RAM and obsolete APKs get
        // their own icons and the rest keep notification_icon.
        if (type == 11) {
            if (build < Build.VERSION_CODES.KITKAT) {
                iconResId = R.drawable.ic_launcher;
            }
        } else if (type == 12) {
            if (build < Build.VERSION_CODES.KITKAT) {
                iconResId = R.drawable.ic_launcher;
            } else {
                iconResId = R.drawable.notification_ram;
            }
        } else if (type == 13) {
            if (build < Build.VERSION_CODES.KITKAT) {
                iconResId = R.drawable.ic_launcher;
            } else {
                iconResId = R.drawable.notification_obsolete_apks;
            }
        } else {
            if (build < Build.VERSION_CODES.KITKAT) {
                iconResId = R.drawable.ic_launcher;
            }
        }
        // Records the time when the notification is dismissed
        Intent dismissIntent = new Intent(context, AutoNotificationReceiver.class);
        dismissIntent.setAction(ACTION_UPDATE_NOTIFICATION_TIME);
        dismissIntent.putExtra(NOTIFICATION_TYPE, type);
        // Using type as the request code keeps one delete intent per type, and FLAG_UPDATE_CURRENT
        // refreshes its extras if it already exists.
        PendingIntent piDismiss = PendingIntent.getBroadcast(context, type, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setSmallIcon(iconResId)
                        .setContentTitle(title).setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(context, R.color.colorMainDark))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setOnlyAlertOnce(true).setDeleteIntent(piDismiss);
        // Tapping opens HomeActivity with the type as an extra; SINGLE_TOP reuses an instance
        // already on top instead of stacking another.
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtra(NOTIFICATION_TYPE, type);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                type, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(type, builder.build());

    }

    public void cancelNotification(int type) {
        // Exceptions, such as those from a context never set by onReceive, are swallowed.
        try {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(type);
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    final ArrayList getInstalledApps(Context context) {

        ArrayList res = new ArrayList();
        List<PackageInfo> packs = context.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            ApplicationInfo appInfo = p.applicationInfo;
            if (context.getPackageManager()
                    .getLaunchIntentForPackage(p.packageName) != null) {
                BasicInfo newInfo = new BasicInfo();
                newInfo.appname = appInfo.loadLabel(context.getPackageManager())
                        .toString();
                newInfo.pname = p.packageName;
                res.add(newInfo);
            }
        }
        return res;
    }

    /**
     * Stores the current time under "notification" + type, e.g. notification12; commit writes
     * synchronously before the log line.
     */
    public static void updateLastNotificationTime(int type, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notification" + type, System.currentTimeMillis());
        editor.commit();
        HomeActivity.appendLog("Notification time set: " + type);
    }

    /**
     * Returns false while less than the type's gap has passed since the stored time. An unset key
     * reads as 0, so the gap equals the current time and the push is allowed; types other than 11,
     * 12 and 13 are always allowed. Example: a RAM notification dismissed 2 hours ago gives
     * 7,200,000 < 10,800,000 (3 hours), so it is held back.
     */
    public boolean checkPushNotificationLastTime(int type) {
        boolean res = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long lastTime = prefs.getLong("notification" + type, 0);
        long timeGap = now - lastTime;
        HomeActivity.appendLog("Notification Last Time Check: " + type + ", " + timeGap);
        if (type == 11) {
            if (timeGap < TIME_GAP_CACHE_NOTF)
                res = false;
        } else if (type == 12) {
            if (timeGap < TIME_GAP_RAM_NOTF)
                res = false;
        } else if (type == 13) {
            if (timeGap < TIME_GAP_OBSOLETE_APKS_NOTF)
                res = false;
        }
        return res;

    }

    /**
     * Enables the periodic alarm through HomeActivity only when checkAlarmUp reports it is not up.
     */
    public static void initiateNotification(Context context) {
        if (!HomeActivity.checkAlarmUp(context))
            HomeActivity.enableAutoNotifications(context);
    }
}
