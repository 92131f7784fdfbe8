/*
 * Handles check results on the looper of the thread that created the receiver's handler and turns
 * them into notification actions. Codes 1, 2 and 3 push notification ids 11, 12 and 13 when
 * checkPushNotificationLastTime allows it. Codes 11 to 13 cancel the matching id, and other codes
 * do nothing.
 */
package com.tornerix.touchcleaner;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class MessageHandler extends Handler {
    MessageHandler(AutoNotificationReceiver receiver) {
        this.receiver = receiver;
    }

    final AutoNotificationReceiver receiver;

    @Override
    public void handleMessage(Message msg) {
        HomeActivity.appendLog("Inside message handler." + msg.what);
        super.handleMessage(msg);
        switch (msg.what) {
            // A throttled push is dropped, not delayed; only the stored dismissal time decides
            // when the next one may show.
            case 1: //Clear Cache
                if (receiver.checkPushNotificationLastTime(11))
                    receiver.pushNotification(11, receiver.context.getString(R.string.menu_clear_cahce),
                            String.format(receiver.context.getString(R.string.notf_clear_cache_text),
                                    ClearAppsCache.sizeToStr(receiver.totalCache)));
                // The total is cleared whether or not the push was throttled, so the next cache
                // run on this receiver starts from zero.
                receiver.totalCache = 0;
                receiver.allApps = new ArrayList();
                break;
            case 2: //Clean RAM
                if (receiver.checkPushNotificationLastTime(12))
                    receiver.pushNotification(12, receiver.context.getString(R.string.notf_clean_ram),
                            String.format(receiver.context.getString(R.string.notf_clean_ram_text),
                                    receiver.ramAvail));
                receiver.allApps = new ArrayList();
                break;
            case 3: // Delete obsolete APKS
                if (receiver.checkPushNotificationLastTime(13))
                    receiver.pushNotification(13, receiver.context.getString(R.string.delete_obsolete_apks),
                            String.format(receiver.context.getString(R.string.notf_delete_obsolete_apks_text),
                                    ClearAppsCache.sizeToStr(receiver.obsoleteAPKsSize)));
                // Cleared after either outcome so an old size is not reported again.
                receiver.obsoleteAPKsSize = 0;
                break;
            case 11: //Clear Cache
                receiver.cancelNotification(11);
                break;
            case 12: //Clean RAM
                receiver.cancelNotification(12);
                break;
            case 13: // Delete obsolete APKS
                receiver.cancelNotification(13);
                break;
        }

    }
}
