/*
 * Checks the settings screen and the alarm-driven notification checks. fire finds scheduled alarms
 * by their NOTIFICATION_TYPE extra, sends their PendingIntent and idles once, so that the
 * receiver's work lands. Notification ids are 10 for the ongoing icon, 11 for cache, 12 for RAM
 * and 13 for obsolete APKs. The preference "notification" plus the id holds a time that silences
 * repeats within that type's gap.
 */
package com.tornerix.touchcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** App settings, auto notifications. */
public class NotificationsTest extends OnDevice {
	/**
	 * Both fields are set again before each test.
	 */
	SharedPreferences prefs;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
		notifications = Device.app().getSystemService(NotificationManager.class);
	}

	@Test
	public void settingsSaveTheLimitsAsStringsAndToggleTheNotificationIcon() {
		AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
		// The defaults are written as strings: 209715200 bytes is 200 MB, and 15 is a RAM
		// percentage.
		assertEquals("209715200", prefs.getString("notfClearCache", null));
		assertEquals("15", prefs.getString("notfCleanRAM", null));
		assertEquals("209715200", prefs.getString("notfDeleteObsoleteAPKs", null));
		ListView list = settings.getListView();
		// A click on the first preference row toggles the ongoing icon, and the row view is built
		// so the click has a target.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(prefs.getBoolean("notificationIcon", false));
		// Id 10 is ongoing and opens HomeActivity when tapped. A second click removes it.
		Notification icon = shadowOf(notifications).getNotification(10);
		assertTrue((icon.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(HomeActivity.class.getName(), shadowOf(icon.contentIntent).getSavedIntent().getComponent().getClassName());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertNull(shadowOf(notifications).getNotification(10));
	}

	/** Fires the scheduled alarm of the given check, as the system does when it is due. */
	void fire(String type) throws Exception {
		// Sends every alarm whose type matches, not just the first.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Device.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AutoNotificationReceiver.NOTIFICATION_TYPE))) {
				alarm.operation.send();
			}
		}
		Device.waitFor(() -> true);
	}

	@Test
	public void alarmsAreArmedOnceAtStartAndOnBoot() throws Exception {
		// The boot broadcast arms three alarms. A later HomeActivity launch leaves the count at
		// three.
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.waitFor(() -> true);
		ShadowAlarmManager alarms = shadowOf(Device.app().getSystemService(AlarmManager.class));
		assertEquals(3, alarms.getScheduledAlarms().size());
		assertTrue(HomeActivity.checkAlarmUp(Device.app()));
		HomeTest.home();
		assertEquals(3, alarms.getScheduledAlarms().size());
	}

	@Test
	public void lowRamIsNotifiedOutsideTheGapAndTappingOpensTheRamCleaner() throws Exception {
		HomeTest.home();
		// At the default limit of 15, 37% free (1.5 of 4 GB) raises nothing. With a limit of 50,
		// it is notified as "Only 37%".
		fire(AutoNotificationReceiver.CLEANRAM_NI);
		assertNull(shadowOf(notifications).getNotification(12));
		prefs.edit().putString("notfCleanRAM", "50").commit();
		fire(AutoNotificationReceiver.CLEANRAM_NI);
		Notification ram = shadowOf(notifications).getNotification(12);
		assertEquals("Only 37% of RAM is free", ram.extras.getString(Notification.EXTRA_TEXT));

		// Sending the delete intent records notification12's time, so the next check within the 3
		// h gap stays silent.
		ram.deleteIntent.send();
		Device.waitFor(() -> prefs.getLong("notification12", 0) > 0);
		notifications.cancelAll();
		fire(AutoNotificationReceiver.CLEANRAM_NI);
		assertNull(shadowOf(notifications).getNotification(12));

		// The tap intent opens HomeActivity on the RAM cleaner.
		Intent tap = shadowOf(ram.contentIntent).getSavedIntent();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
		assertEquals(RAMCleaner.class, HomeTest.screen(home).getClass());
	}

	@Test
	public void cacheAndObsoleteAPKsAreNotifiedAboveTheirLimits() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The 200 MB defaults exceed the 11 MB of cache and the 2 MB of APKs, so nothing is
		// notified. At 1 MB limits, both are notified.
		fire(AutoNotificationReceiver.DELETEOBSOLETEAPKS_NI);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		prefs.edit().putString("notfClearCache", "1048576").putString("notfDeleteObsoleteAPKs", "1048576").commit();
		fire(AutoNotificationReceiver.CACHECLEAR_NI);
		// The cache notification is polled for rather than read right away.
		Device.waitFor(() -> shadowOf(notifications).getNotification(11) != null);
		assertEquals("11 MB of cache can be cleared", shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TEXT));
		fire(AutoNotificationReceiver.DELETEOBSOLETEAPKS_NI);
		Notification apks = shadowOf(notifications).getNotification(13);
		assertEquals("2 MB of obsolete APKs can be deleted", apks.extras.getString(Notification.EXTRA_TEXT));

		// Delivering the tap intent to the running activity switches it to ObsoleteAPKs.
		home.newIntent(shadowOf(apks.contentIntent).getSavedIntent());
		assertEquals(ObsoleteAPKs.class, HomeTest.screen(home.get()).getClass());
		// Opening the screen counts as dealing with it: the next check falls in the gap.
		notifications.cancelAll();
		fire(AutoNotificationReceiver.DELETEOBSOLETEAPKS_NI);
		assertNull(shadowOf(notifications).getNotification(13));
	}

	@Test
	public void timeGapsSinceTheLastDismiss() {
		// Calls the receiver directly, with only its context set.
		AutoNotificationReceiver receiver = new AutoNotificationReceiver();
		receiver.context = Device.app();
		long now = System.currentTimeMillis(), minute = 60000;
		long[] gaps = { AutoNotificationReceiver.TIME_GAP_CACHE_NOTF, AutoNotificationReceiver.TIME_GAP_RAM_NOTF, AutoNotificationReceiver.TIME_GAP_OBSOLETE_APKS_NOTF };
		// For each of types 11 to 13, it checks three cases. With no stored time, a push is
		// allowed. A dismiss one minute inside the type's gap blocks it, and one minute past the
		// gap allows it.
		for (int type = 11; type <= 13; type++) {
			assertTrue(receiver.checkPushNotificationLastTime(type));
			prefs.edit().putLong("notification" + type, now - gaps[type - 11] + minute).commit();
			assertFalse(receiver.checkPushNotificationLastTime(type));
			prefs.edit().putLong("notification" + type, now - gaps[type - 11] - minute).commit();
			assertTrue(receiver.checkPushNotificationLastTime(type));
		}
		// The gaps are 24 h for cache, 3 h for RAM and 7 days for APKs.
		assertEquals(24 * 60 * minute, (long) AutoNotificationReceiver.TIME_GAP_CACHE_NOTF);
		assertEquals(3 * 60 * minute, (long) AutoNotificationReceiver.TIME_GAP_RAM_NOTF);
		assertEquals(7 * 24 * 60 * minute, (long) AutoNotificationReceiver.TIME_GAP_OBSOLETE_APKS_NOTF);
	}
}
