/*
 * Robolectric tests of the 1-Touch Cleaner dialog and its Configure screen, each starting from the
 * home screen that setUp obtains. A test writes settings into the GeneralSettings,
 * ClearCallLogsSettings or DeleteMessages preference files, opens the dialog through the home
 * menu, then clicks yes or configure. It then checks the dialog's list of clean-ups, which files,
 * calls and messages remain, the toasts shown and the screen that follows.
 */
package com.tornerix.touchcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Environment;
import android.provider.CallLog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 1-Touch Cleaner, its Configure screen. */
public class TouchCleanerTest extends OnDevice {
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = HomeTest.home();
	}

	/**
	 * Selecting menu item 6 shows the dialog, and the latest dialog is taken to be it, so no other
	 * dialog may open in between.
	 */
	TouchCleaner openTouchCleaner() {
		home.selectItem(6);
		return (TouchCleaner) ShadowDialog.getLatestDialog();
	}

	@Test
	public void runsEveryEnabledCleanUpAndOnlyThose() throws Exception {
		// With clean_ram off, the info text must leave out "Clean RAM" while still naming the
		// clean-ups that stay on.
		home.getSharedPreferences("GeneralSettings", 0).edit().putBoolean("clean_ram", false).commit();
		File mailCache = CleanersTest.cacheFile("com.example.mail");
		TouchCleaner cleaner = openTouchCleaner();
		String info = cleaner.touchCleanerInfo.getText().toString();
		assertTrue(info.contains("All apps' cache") && info.contains("Delete obsolete APKs") && info.contains("Missed calls"));
		assertFalse(info.contains("Clean RAM") || info.contains("Frequently called") || info.contains("Sent messages"));

		cleaner.yes.performClick();
		CleanersTest.assertResult("1-Touch Cleaning Done");
		assertEquals("Cleaned successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(cleaner.isShowing());
		assertFalse(mailCache.exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "old.apk").exists());
		// The obsolete APK is moved into Backup rather than just deleted: it is gone from the
		// storage root and present under Backup.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Backup/old.apk").exists());
		// Dialled, incoming and missed calls go; the rejected one and the messages (KitKat and later) stay.
		assertEquals(1, PhoneDataTest.count(CallLog.Calls.CONTENT_URI.toString(), null));
		assertEquals(3, PhoneDataTest.count("content://sms/inbox", null));
		assertNull(shadowOf(home.getSystemService(ActivityManager.class)).getBackgroundPackage());
	}

	@Test
	public void clipboardBeforeOtherCleanUpsReportsSuccessOnceAllAreDone() throws Exception {
		home.getSharedPreferences("GeneralSettings", 0).edit().putBoolean("clear_apps_cache", false).putBoolean("clean_ram", false)
				.putBoolean("delete_obsolete_apks", false).putBoolean("clear_browser_history", false).commit();
		TouchCleaner cleaner = openTouchCleaner();
		cleaner.yes.performClick();
		// The dialog is still showing right after the click because the clean-ups finish later, so
		// the result is checked only afterwards.
		assertTrue(cleaner.isShowing());
		CleanersTest.assertResult("1-Touch Cleaning Done");
		settle();
		assertNull(HomeTest.nextActivity());
		// A single toast shows that success is reported once, not once per clean-up.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void refusedCallLogClearEndsWithoutReportingSuccess() throws Exception {
		// Replaces the call log with a read-only one so the call-log clear is refused, and the run
		// must then end with no toast and no result screen.
		Robolectric.setupContentProvider(PhoneDataTest.ReadOnlyCallLog.class, "call_log");
		TouchCleaner cleaner = openTouchCleaner();
		cleaner.yes.performClick();
		Device.waitFor(() -> !cleaner.isShowing());
		settle();
		assertNull(HomeTest.nextActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void configureMirrorsAndSavesTheThreeSettingFiles() {
		// Stored as false before Configure opens, so the disabled Draft box can be seen mirroring
		// its stored value.
		home.getSharedPreferences("DeleteMessages", 0).edit().putBoolean("draft", false).commit();
		openTouchCleaner().configure.performClick();
		Device.waitFor(() -> true);
		assertEquals(Configure.class, HomeTest.screen(home).getClass());
		assertEquals("Configure", home.getSupportActionBar().getTitle());
		// Each click flips a box and saves it at once: clearAppsCache goes from its default true
		// to false, and freqCall from false to true.
		home.findViewById(R.id.clearAppsCache).performClick();
		home.findViewById(R.id.freqCall).performClick();
		assertFalse(home.getSharedPreferences("GeneralSettings", 0).getBoolean("clear_apps_cache", true));
		assertTrue(home.getSharedPreferences("ClearCallLogsSettings", 0).getBoolean("freqcall", false));
		// The SMS boxes show their stored values and cannot change on KitKat and later.
		assertFalse(home.findViewById(R.id.smsSent).isEnabled());
		assertFalse(((android.widget.CheckBox) home.findViewById(R.id.smsDraft)).isChecked());

		// A newly opened dialog rebuilds its info text from the saved settings.
		String info = ((TextView) openTouchCleaner().findViewById(R.id.touchCleanerInfo)).getText().toString();
		assertFalse(info.contains("All apps' cache"));
		assertTrue(info.contains("Frequently called"));
	}
}
