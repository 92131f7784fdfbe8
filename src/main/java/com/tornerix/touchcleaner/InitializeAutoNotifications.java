/*
 * Restarts the app's automatic notifications through AutoNotificationReceiver.initiateNotification
 * after the device boots or after this package is replaced.
 */
package com.tornerix.touchcleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitializeAutoNotifications extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			if (intent.getAction().compareTo("android.intent.action.PACKAGE_REPLACED") == 0) {
				// Replacement broadcasts for other packages also arrive here, so the data string
				// is compared case-insensitively with this app's own package.
				if (intent.getDataString().compareToIgnoreCase(
						"package:com.tornerix.touchcleaner") == 0) {
					AutoNotificationReceiver.initiateNotification(context);
				}
			} else if (intent.getAction().compareTo("android.intent.action.BOOT_COMPLETED") == 0) {
				AutoNotificationReceiver.initiateNotification(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
