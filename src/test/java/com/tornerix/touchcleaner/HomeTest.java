/*
 * Drives the app's activities through Robolectric on the phone that Device sets up, and checks
 * screens, preferences, started intents and dialogs. home, screen, nextActivity and text are
 * shared with NotificationsTest and PhoneDataTest. Launch-dependent features such as the rate-me
 * prompt and the what's-new dialogs count each home() call within a test as one launch.
 */
package com.tornerix.touchcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launch, home screen and navigation, options menu, rate-me prompt, result screen. */
public class HomeTest extends OnDevice {

	/**
	 * Creates, starts and resumes a new HomeActivity on each call.
	 */
	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Runs pending transactions first, so that a fragment just committed by a click or a back
	 * press is the one found.
	 */
	static Fragment screen(HomeActivity home) {
		home.getSupportFragmentManager().executePendingTransactions();
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Pops the next started activity intent from the application's queue, or returns null when
	 * none is left. Each call consumes one intent.
	 */
	static Intent nextActivity() {
		return shadowOf(Device.app()).getNextStartedActivity();
	}

	@Test
	public void firstLaunchShowsTheIntroThenHomeAndLaterLaunchesGoHome() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent intro = nextActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// The default of true makes this check prove that the extra was set to false.
		assertFalse(intro.getBooleanExtra("DO_NOTHING", true));

		IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		introActivity.findViewById(R.id.ok).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("SPLASH_SHOWN", false));
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(introActivity.isFinishing());

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void introShownAgainOnlyCloses() {
		Intent again = new Intent(Device.app(), IntroActivity.class).putExtra("DO_NOTHING", true);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, again).setup().get();
		intro.findViewById(R.id.ok).performClick();
		assertTrue(intro.isFinishing());
		assertNull(nextActivity());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Device.app()).contains("SPLASH_SHOWN"));
	}

	@Test
	public void dashboardShowsMemoryAndStorageAndItsButtonsOpenTheScreens() throws Exception {
		HomeActivity home = home();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		String[] entries = { "Dashboard", "Apps Cache", "RAM Cleaner", "Messages", "Call Logs", "Obsolete APKs", "1-Touch Cleaner" };
		assertEquals(entries.length, drawer.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], drawer.getAdapter().getItem(i));
		}
		assertTrue(((android.widget.LinearLayout) home.findViewById(R.id.adMobLayout)).getChildAt(0) instanceof AdView);
		// The figures arrive after background work, so the test waits for the RAM percentage
		// rather than reading it at once.
		Device.waitFor(() -> "62%".equals(text(home, R.id.tvRAMPercent)));
		assertEquals("2.5/4.0 GB", text(home, R.id.tvRAMText));
		assertEquals("20.0/32.0 GB", text(home, R.id.tvStorageText));
		assertEquals("62%", text(home, R.id.tvStoragePercent));
		// Dropping free memory to 1 GB and idling 10 s of looper time lets the dashboard refresh:
		// 3 of 4 GB in use is 75%.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4 * Device.GB;
		memory.availMem = Device.GB;
		shadowOf(home.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("75%", text(home, R.id.tvRAMPercent));

		// The buttons follow the drawer order, so entries[i + 1] is the title each screen sets.
		int[] buttons = { R.id.clear_apps_cache_it, R.id.ram_cleaner_it, R.id.delete_messages_it, R.id.clear_call_logs_it, R.id.obsolete_apks_it };
		Class<?>[] screens = { ClearAppsCache.class, RAMCleaner.class, DeleteMessages.class, ClearCallLogs.class, ObsoleteAPKs.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], screen(home).getClass());
			assertEquals(entries[i + 1], home.getSupportActionBar().getTitle());
			home.onBackPressed();
			assertEquals(Dashboard.class, screen(home).getClass());
		}
		home.findViewById(R.id.storageLayout).performClick();
		assertEquals(ClearAppsCache.class, screen(home).getClass());
		home.onBackPressed();
		// Flushes the back press before the next click.
		screen(home);
		home.findViewById(R.id.ramLayout).performClick();
		assertEquals(RAMCleaner.class, screen(home).getClass());
		home.onBackPressed();
		screen(home);
		home.findViewById(R.id.touch_cleaner_it).performClick();
		// 1-Touch Cleaner opens a TouchCleaner dialog and leaves the Dashboard in place.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TouchCleaner);
		assertEquals(Dashboard.class, screen(home).getClass());
		ShadowDialog.getLatestDialog().dismiss();

		// Back on the Dashboard finishes the activity.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void whatsNewAndHelpShowOnceForANewVersion() {
		home();
		// The first launch shows two dialogs and stores version 2.0.1. A second launch with the
		// same stored version shows none, which is checked after ShadowDialog.reset empties the
		// list.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("2.0.1", PreferenceManager.getDefaultSharedPreferences(Device.app()).getString("version", ""));
		ShadowDialog.reset();
		home();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void optionsMenuOpensFeedbackSettingsAndHelp() {
		HomeActivity home = home();
		shadowOf(home).clickMenuItem(R.id.action_feedback);
		Dialog feedback = ShadowDialog.getLatestDialog();
		// Rating five stars opens the store page and closes the dialog. Suggestion/bug opens a
		// chooser.
		feedback.findViewById(R.id.rate5Stars).performClick();
		assertEquals("market://details?id=com.tornerix.touchcleaner", nextActivity().getDataString());
		assertFalse(feedback.isShowing());

		shadowOf(home).clickMenuItem(R.id.action_feedback);
		ShadowDialog.getLatestDialog().findViewById(R.id.suggestionBug).performClick();
		assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());

		shadowOf(home).clickMenuItem(R.id.action_settings);
		assertEquals(AppSettings.class.getName(), nextActivity().getComponent().getClassName());

		shadowOf(home).clickMenuItem(R.id.action_help);
		assertEquals("Help", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.abtTitle)).getText().toString());
	}

	@Test
	public void rateMeShowsOnTheThirdLaunchAndNowOpensTheStoreForGood() {
		// Two launches give no prompt and the third shows RateMe. After Now opens the store,
		// checkStatus stays false for ten more checks.
		home();
		home();
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateMe);
		home();
		RateMe rateMe = (RateMe) ShadowDialog.getLatestDialog();
		assertTrue(rateMe.isShowing());
		rateMe.btnNow.performClick();
		assertEquals("market://details?id=com.tornerix.touchcleaner", nextActivity().getDataString());
		assertFalse(rateMe.isShowing());
		for (int i = 0; i < 10; i++) {
			assertFalse(new RateMe(Device.app()).checkStatus());
		}
	}

	@Test
	public void rateMeCountersLaterAndNever() {
		android.content.SharedPreferences prefs = Device.app().getSharedPreferences(RateMe.PREF.NAME, 0);
		// The first launch was four days ago: the day rule alone lets the prompt show.
		prefs.edit().putLong(RateMe.PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, System.currentTimeMillis() - 4 * 86400000L).commit();
		// checkStatus is true on the first check because of the stored time alone.
		RateMe rateMe = new RateMe(Device.app());
		assertTrue(rateMe.checkStatus());
		rateMe.btnLater.performClick();
		// After a prompt, the next waits for seven more launches.
		for (int i = 0; i < 6; i++) {
			assertFalse(rateMe.checkStatus());
		}
		assertTrue(rateMe.checkStatus());
		rateMe.btnNever.performClick();
		// After Never, a fresh RateMe still says no, and nothing was started.
		assertFalse(new RateMe(Device.app()).checkStatus());
		assertNull(nextActivity());
	}

	@Test
	public void resultScreenShowsItsTextAndCloses() {
		// The result screen shows the text extra as its title.
		Intent intent = new Intent(Device.app(), Successful.class).putExtra("text", "Cache Cleared");
		Successful successful = Robolectric.buildActivity(Successful.class, intent).setup().get();
		assertEquals("Cache Cleared", text(successful, R.id.title));
		successful.findViewById(R.id.ok).performClick();
		assertTrue(successful.isFinishing());
	}

	@Test
	public void dashboardUnits() {
		// The unit changes at powers of 1024: 1023 is B and 1024 is KB. 1536 in KB gives "2", and
		// 1.5 GB keeps one decimal.
		Dashboard dashboard = new Dashboard();
		String[] units = { "B", "KB", "MB", "GB" };
		long[] sizes = { 1023, 1024, 1048576, 1073741824 };
		for (int i = 0; i < units.length; i++) {
			assertEquals(units[i], dashboard.getDataSizeUnit(sizes[i]));
		}
		assertEquals("0", Dashboard.convert2BetterUnit(1000, "B"));
		assertEquals("2", Dashboard.convert2BetterUnit(1536, "KB"));
		assertEquals("3", Dashboard.convert2BetterUnit(3 << 20, "MB"));
		assertEquals("1.5", Dashboard.convert2BetterUnit(1610612736L, "GB"));
	}

	/**
	 * Assumes the view with that id is a TextView.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
