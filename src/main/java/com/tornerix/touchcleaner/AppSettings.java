/*
 * Shows the app's preference screen and keeps one ongoing notification in step with its
 * notificationIcon switch. Each change of the switch calls pushNotification with the new Boolean,
 * which posts or cancels notification 10. HomeActivity also calls pushNotification at startup with
 * the stored value, so the icon comes back after the app restarts.
 */
package com.tornerix.touchcleaner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NotificationCompat;

/**
 * App settings: the notification icon and the limits that AutoNotificationReceiver checks.
 */
public class AppSettings extends PreferenceActivity {

	/**
	 * Id of the ongoing notification; 11 to 13 belong to AutoNotificationReceiver.
	 */
	private static final int NOTIFICATION_ICON_ID = 10;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);
		// Must run after the preferences are inflated, because findPreference only finds keys
		// already added from R.xml.app_settings.
		findPreference("notificationIcon").setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						pushNotification((Boolean) newValue, AppSettings.this);
						// Returning true lets the preference save the new value, so the flag that
						// HomeActivity reads matches the notification just posted or cancelled.
						return true;
					}
				});
	}

	/**
	 * Posts an ongoing notification that opens HomeActivity, or cancels it.
	 */
	public static void pushNotification(boolean show, Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			PendingIntent openApp = PendingIntent.getActivity(context, 0,
					new Intent(context, HomeActivity.class), 0);
			notificationManager.notify(NOTIFICATION_ICON_ID, new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.notification_icon_text))
					.setOngoing(true).setContentIntent(openApp).build());
		} else {
			notificationManager.cancel(NOTIFICATION_ICON_ID);
		}
	}
}
