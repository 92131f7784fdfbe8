/*
 * Checks HomeActivity's cleaner screens under Robolectric. Each test opens a screen through
 * selectItem (1 apps cache, 2 RAM cleaner, 5 obsolete APKs) and waits for its scan to settle. It
 * then drives views and menu items and checks the shown totals, the files left on storage, the
 * stored ignore lists and the Successful screen started with the expected text. Checks go through
 * Device.waitFor because loading and cleaning end later than the call that starts them. Two nested
 * shadows change package-manager replies: one refuses size lookups, and one hands out signatures
 * only when asked.
 */
package com.tornerix.touchcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Apps cache, RAM cleaner, its ignore list, obsolete APKs. */
public class CleanersTest extends OnDevice {
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Each test gets its activity again from HomeTest.home() through this @Before method and
		// reaches every screen through it.
		home = HomeTest.home();
	}

	static File cacheFile(String pkg) throws Exception {
		// Places a file called tmp in the given package's external cache directory, and tests
		// later call exists() on it to see which apps were cleaned.
		return Device.file(new File(Device.app().createPackageContext(pkg, 2).getExternalCacheDir(), "tmp"), 10);
	}

	static void assertResult(String text) throws Exception {
		// Passes only once the next started activity is Successful with exactly this text extra,
		// so a result screen with another message keeps it waiting.
		Device.waitFor(() -> {
			Intent next = HomeTest.nextActivity();
			return next != null && next.getComponent().getClassName().equals(Successful.class.getName())
					&& text.equals(next.getStringExtra("text"));
		});
	}

	ClearAppsCache openAppsCache() throws Exception {
		home.selectItem(1);
		ClearAppsCache cache = (ClearAppsCache) HomeTest.screen(home);
		// Three groups with a total of 8. Mail and Maps are ticked and give 5 and 3, while the
		// unticked System Cache row's 3 MB stays out of the total.
		Device.waitFor(() -> cache.itemsAdapter.getGroupCount() == 3 && "8".equals(HomeTest.text(home, R.id.clearCacheValue)));
		return cache;
	}

	@Test
	public void appsCacheListsCachesAndCleansTheSelectedApps() throws Exception {
		File mail = cacheFile("com.example.mail"), maps = cacheFile("com.example.maps");
		ClearAppsCache cache = openAppsCache();
		assertEquals("System Cache", cache.itemsAdapter.getGroup(0).appname);
		assertFalse(cache.itemsAdapter.getGroup(0).selected);
		// 3 << 20 is 3,145,728 bytes, the size behind the 3 MB System Cache row.
		assertEquals(3 << 20, cache.itemsAdapter.getGroup(0).codeSize);
		assertEquals(2, cache.itemsAdapter.getChildrenCount(0));
		assertEquals("Mail", cache.itemsAdapter.getGroup(1).appname);
		assertEquals("Maps", cache.itemsAdapter.getGroup(2).appname);

		// Unticking Maps leaves Mail's 5 MB to clean, and Maps' cache stays.
		cache.itemsAdapter.getGroupView(2, false, null, cache.appList).findViewById(R.id.multipleOption).performClick();
		Device.waitFor(() -> "5".equals(HomeTest.text(home, R.id.clearCacheValue)));
		home.findViewById(R.id.cleanCache).performClick();
		assertResult("Cache Cleared");
		assertFalse(mail.exists());
		assertTrue(maps.exists());
	}

	@Test
	public void appsCacheSortsBySavedOrderSelectsAllOrNoneAndClearsOneApp() throws Exception {
		// Written before the screen opens so its load reads sorting 1, which puts Maps in group 1
		// ahead of Mail.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("sorting", 1).commit();
		File maps = cacheFile("com.example.maps");
		ClearAppsCache cache = openAppsCache();
		assertEquals("Maps", cache.itemsAdapter.getGroup(1).appname);

		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		// Select all/none toggles from the all-ticked start: the first click empties the total to
		// 0 and the second restores 8, so the System Cache row stays out even under select all.
		Device.waitFor(() -> "0".equals(HomeTest.text(home, R.id.clearCacheValue)));
		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		Device.waitFor(() -> "8".equals(HomeTest.text(home, R.id.clearCacheValue)));

		// A click on Maps' row opens a dialog whose negative button clears that one app. Waiting
		// on threadRunning as well lets the background clear finish before the test ends.
		cache.appList.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		Device.waitFor(() -> !maps.exists() && !cache.threadRunning);
	}

	/** A phone that refuses every size lookup, as Android 8 and later do. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class NoPackageSizes extends ShadowApplicationPackageManager {
		@Implementation
		protected void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer) {
			// Every size request fails, so the screen gets no cache sizes at all.
			throw new UnsupportedOperationException("getPackageSizeInfoAsUser");
		}
	}

	@Test
	@Config(shadows = NoPackageSizes.class)
	public void appsCacheWithoutSizesClosesItsLoaderAndSelectsNothing() throws Exception {
		home.selectItem(1);
		ClearAppsCache cache = (ClearAppsCache) HomeTest.screen(home);
		// The loader must still hide when sizes are refused, and the list ends empty. With no
		// rows, both toggle clicks leave the total at 0.
		Device.waitFor(() -> cache.customLoader.getVisibility() == View.GONE);
		assertEquals(0, cache.itemsAdapter.getGroupCount());
		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		assertEquals("0", HomeTest.text(home, R.id.clearCacheValue));
	}

	RAMCleaner openRAMCleaner(int rows) throws Exception {
		home.selectItem(2);
		RAMCleaner ram = (RAMCleaner) HomeTest.screen(home);
		// Waits for the expected row count and for the freeable total to move off the "-" it shows
		// before the value is worked out.
		Device.waitFor(() -> ram.itemsAdapter.getCount() == rows && !"-".equals(HomeTest.text(home, R.id.ramFreeableValue)));
		return ram;
	}

	@Test
	public void ramCleanerKillsTheSelectedApps() throws Exception {
		RAMCleaner ram = openRAMCleaner(2);
		assertEquals("Mail", ram.itemsAdapter.getItem(0).appname);
		Device.waitFor(() -> "240".equals(HomeTest.text(home, R.id.ramFreeableValue)));
		ListView list = (ListView) home.findViewById(R.id.appList);
		// Unticking row 1 drops the freeable total from 240 to 150, so that row accounts for 90.
		list.performItemClick(ram.itemsAdapter.getView(1, null, list), 1, 1);
		Device.waitFor(() -> "150".equals(HomeTest.text(home, R.id.ramFreeableValue)));
		home.findViewById(R.id.cleanRAM).performClick();
		assertResult("RAM Cleaned");
		// Robolectric's ActivityManager shadow records the last package passed to
		// killBackgroundProcesses, so the clean ended on Mail, the row still ticked.
		assertEquals("com.example.mail", shadowOf(home.getSystemService(ActivityManager.class)).getBackgroundPackage());
	}

	@Test
	public void ramCleanerKeepsAToggleMadeAfterARescan() throws Exception {
		RAMCleaner ram = openRAMCleaner(2);
		ListView list = (ListView) home.findViewById(R.id.appList);
		// Unticks Mail, then rescans. After the refresh Mail's checkbox is still off, and a fresh
		// click turns it back on, so a toggle made after the rescan applies to the rescanned rows.
		list.performItemClick(ram.itemsAdapter.getView(0, null, list), 0, 0);
		shadowOf(home).clickMenuItem(R.id.action_refresh);
		Device.waitFor(() -> !ram.refreshing);
		View mail = ram.itemsAdapter.getView(0, null, list);
		assertFalse(((CheckBox) mail.findViewById(R.id.multipleOption)).isChecked());
		list.performItemClick(mail, 0, 0);
		assertTrue(((CheckBox) ram.itemsAdapter.getView(0, null, list).findViewById(R.id.multipleOption)).isChecked());
	}

	/** Signatures come only when asked for, as on a phone. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class SignaturesOnRequest extends ShadowApplicationPackageManager {
		@Implementation
		protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
			PackageInfo info = super.getPackageInfo(packageName, flags);
			// Signatures are dropped unless GET_SIGNATURES is in the flags, so code that compares
			// them has to request them.
			info.signatures = (flags & PackageManager.GET_SIGNATURES) != 0 ? info.signatures : null;
			return info;
		}
	}

	@Test
	@Config(shadows = SignaturesOnRequest.class)
	public void ramCleanerLeavesAppsSignedLikeThePlatformAlone() throws Exception {
		Signature platformKey = new Signature("0102");
		PackageInfo platform = new PackageInfo();
		platform.packageName = "android";
		platform.signatures = new Signature[] { platformKey };
		shadowOf(home.getPackageManager()).installPackage(platform);
		Device.install("com.example.phone", "Phone", 0, 0, 103, 60 << 10);
		// Phone gets the same signature as the platform package installed above.
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo("com.example.phone").signatures = new Signature[] { platformKey };
		shadowOf(home.getSystemService(ActivityManager.class)).setServices(Device.SERVICES);
		// Still two rows after the running services are set, so the platform-signed Phone is not
		// listed.
		openRAMCleaner(2);
	}

	@Test
	public void ramIgnoreListHidesAppsAndRemovingTakesThemOffBothLists() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		// The system list stores entries as package,flag joined by "|". Mail carries 1 and game 0,
		// while Maps is on the user list.
		prefs.edit().putString(RAMCleaner.WHITE_LIST_APPS, "com.example.maps").putString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, "com.example.mail,1|com.example.game,0").commit();
		// Mail is no system package, so only the user list hides anything here.
		assertEquals("Mail", openRAMCleaner(1).itemsAdapter.getItem(0).appname);
		shadowOf(home).clickMenuItem(R.id.action_ignore_list);
		Intent intent = HomeTest.nextActivity();
		RAMIgnoredApps ignored = Robolectric.buildActivity(RAMIgnoredApps.class, intent).setup().get();
		// Two rows: Maps from the user list and Mail from the system list with flag 1. Game, with
		// flag 0, is not shown.
		Device.waitFor(() -> ignored.itemsAdapter.getCount() == 2);
		assertEquals("Mail", ignored.itemsAdapter.getItem(0).appname);
		ignored.itemsAdapter.getView(1, null, ignored.appList).findViewById(R.id.remove).performClick();
		assertFalse(prefs.getString(RAMCleaner.WHITE_LIST_APPS, null).contains("com.example.maps"));
		ignored.itemsAdapter.getView(0, null, ignored.appList).findViewById(R.id.remove).performClick();
		assertEquals(0, ignored.itemsAdapter.getCount());
		// Removing a system-list app rewrites its flag to 0 and keeps the entry.
		assertTrue(prefs.getString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, null).contains("com.example.mail,0"));
	}

	@Test
	public void ignoreListStorageFormat() {
		RAMCleaner.initiateIgnoreList(home);
		// The defaults from initiateIgnoreList include com.android.phone and this app, and the
		// upper-case query still matches.
		assertTrue(RAMCleaner.checkInIgnoreList("COM.ANDROID.PHONE"));
		assertTrue(RAMCleaner.checkInIgnoreList(RAMCleaner.MY_PKG_NAME));
		// A system package with no entry is ignored; only an explicit 0 lets it be cleaned.
		assertTrue(RAMCleaner.checkInIgnoreListSystem("com.example.system"));
		RAMCleaner.whitelistSystemApps.put("com.example.system", true);
		RAMCleaner.removeFromIgnoreListSystem(home, "com.example.system");
		assertFalse(RAMCleaner.checkInIgnoreListSystem("com.example.system"));
		RAMCleaner.removeFromIgnoreList(home, "com.android.phone");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		// The system entry is stored with flag 0, and the user list is joined by commas without
		// com.android.phone.
		assertEquals("com.example.system,0", prefs.getString(RAMCleaner.WHITE_LIST_SYSTEM_APPS, null));
		assertEquals("com.android.systemui," + RAMCleaner.MY_PKG_NAME, prefs.getString(RAMCleaner.WHITE_LIST_APPS, null));
	}

	ObsoleteAPKs openObsoleteAPKs(int rows) throws Exception {
		home.selectItem(5);
		ObsoleteAPKs apks = (ObsoleteAPKs) HomeTest.screen(home);
		Device.waitFor(() -> apks.itemsAdapter.getCount() == rows && !apks.refreshing);
		return apks;
	}

	@Test
	public void obsoleteAPKsMarksStatusesAndDeletesTheSelectedFiles() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Adds a 1 << 20 (1,048,576-byte) copy of old.apk under Download/back_up.
		Device.file(new File(root, "Download/back_up/old.apk"), 1 << 20);
		ObsoleteAPKs apks = openObsoleteAPKs(3);
		int obsolete = 0, backup = 0, duplicate = 0;
		// None of the three is installed. Exactly one row is Obsolete and ticked, one is Backup
		// and unticked, and one is Duplicate and ticked, so only the Backup file survives the
		// delete.
		for (int i = 0; i < 3; i++) {
			FPInfo apk = apks.itemsAdapter.getItem(i);
			assertFalse(apk.installed);
			obsolete += apk.apkStatus.equals("Obsolete") && apk.selected ? 1 : 0;
			backup += apk.apkStatus.equals("Backup") && !apk.selected ? 1 : 0;
			duplicate += apk.apkStatus.equals("Duplicate") && apk.selected ? 1 : 0;
		}
		assertEquals(1, obsolete);
		assertEquals(1, backup);
		assertEquals(1, duplicate);
		Device.waitFor(() -> "3".equals(HomeTest.text(home, R.id.totalSize)));

		home.findViewById(R.id.deleteAPKs).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertResult("APKs Deleted");
		assertFalse(new File(root, "old.apk").exists());
		// Of the two backups, the duplicate goes and the backup stays.
		assertTrue(new File(root, "Backup/old.apk").exists() ^ new File(root, "Download/back_up/old.apk").exists());
		// Deleted rows leave the adapter, and only the unticked Backup row remains.
		assertEquals(1, apks.itemsAdapter.getCount());
		assertEquals("Backup", apks.itemsAdapter.getItem(0).apkStatus);
	}

	@Test
	public void obsoleteAPKsSelectionChangesTheTotal() throws Exception {
		ObsoleteAPKs apks = openObsoleteAPKs(2);
		// The first toggle clears the total to 0 and the second ticks all back to 3. The
		// installed-APKs item then leaves 0, and ticking row 0 brings the total to 2.
		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		Device.waitFor(() -> "0".equals(HomeTest.text(home, R.id.totalSize)));
		shadowOf(home).clickMenuItem(R.id.action_select_all_none);
		Device.waitFor(() -> "3".equals(HomeTest.text(home, R.id.totalSize)));
		shadowOf(home).clickMenuItem(R.id.action_installed_apks);
		Device.waitFor(() -> "0".equals(HomeTest.text(home, R.id.totalSize)));
		ListView list = (ListView) home.findViewById(R.id.appList);
		list.performItemClick(apks.itemsAdapter.getView(0, null, list), 0, 0);
		Device.waitFor(() -> "2".equals(HomeTest.text(home, R.id.totalSize)));
	}
}
