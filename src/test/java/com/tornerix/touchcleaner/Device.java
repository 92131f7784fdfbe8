/*
 * Stocks Robolectric's simulated phone with what the app under test reads, and answers
 * ActivityManager.getProcessMemoryInfo from a pid table. setUp sets the memory and storage
 * figures, clears the static PSS_KB and SERVICES, and then fills them through install, which ties
 * each package to a running service pid and that pid to a PSS figure. It also registers
 * PhoneDataProvider for SMS, call log and contacts, inserts sample rows, and writes APK files to
 * external storage. waitFor advances the main looper's clock while it polls a condition, and texts
 * collects the visible text of a view tree.
 */
package com.tornerix.touchcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.PhoneDataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by Start and the tests: what a phone has and Robolectric does not
 * (memory and storage figures, installed apps with their sizes, running processes, the phone's
 * SMS, call-log and contacts data, an APK in storage). Also the shadow that answers
 * ActivityManager.getProcessMemoryInfo, which Robolectric leaves empty.
 */
@Implements(ActivityManager.class)
public class Device extends ShadowActivityManager {
	/**
	 * Maps a pid to its dalvik PSS in kilobytes. install fills it and getProcessMemoryInfo reads
	 * it. Because the map is static, it keeps entries across tests until setUp clears it.
	 */
	static final Map<Integer, Integer> PSS_KB = new HashMap<Integer, Integer>();
	/**
	 * The running services handed to the shadow ActivityManager. install appends one service per
	 * package, and setUp passes the list on after both installs.
	 */
	static final List<ActivityManager.RunningServiceInfo> SERVICES = new ArrayList<ActivityManager.RunningServiceInfo>();
	/**
	 * 2^30 = 1073741824 bytes.
	 */
	static final long GB = 1L << 30;

	/**
	 * Replaces ActivityManager.getProcessMemoryInfo for every ActivityManager that this shadow
	 * covers.
	 */
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		// Returns one MemoryInfo per requested pid, in the same order, and an empty array when
		// pids is empty.
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// A pid missing from PSS_KB reports 0. For example, pid 101 reports 150 << 10 = 153600
			// KB.
			infos[i].dalvikPss = PSS_KB.containsKey(pids[i]) ? PSS_KB.get(pids[i]) : 0;
		}
		return infos;
	}

	/**
	 * The test's Robolectric application, through which every helper reaches system services and
	 * the content resolver.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A 4 GB phone with 32 GB of storage, two apps running, messages, calls and two APK files. */
	static void setUp() throws IOException {
		// 1.5 GB free of 4 GB means 2.5 GB is in use. HomeTest expects "2.5/4.0 GB" and 62% for
		// this (62.5 cut to 62).
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4 * GB;
		memory.availMem = 3 * GB / 2;
		shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		// 8M blocks in total, with 3M free and 3M available. HomeTest reads these as 32.0 GB with
		// 20.0 GB used, so each block counts as 4 KB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * 1024 * 1024, 3 * 1024 * 1024, 3 * 1024 * 1024);
		// Clears the tables so that earlier tests' pids do not pile up next to the two installs
		// below.
		PSS_KB.clear();
		SERVICES.clear();
		// Mail has 2 MB of cache and 5 MB of external cache and runs as pid 101 with 150 MB. Maps
		// has 1 MB and 3 MB and runs as pid 102 with 90 MB. That makes 11 MB of cache in all,
		// which is the figure NotificationsTest expects.
		install("com.example.mail", "Mail", 2 << 20, 5 << 20, 101, 150 << 10);
		install("com.example.maps", "Maps", 1 << 20, 3 << 20, 102, 90 << 10);
		shadowOf(app().getSystemService(ActivityManager.class)).setServices(SERVICES);

		// One provider class serves all three authorities.
		Robolectric.setupContentProvider(PhoneDataProvider.class, "sms");
		Robolectric.setupContentProvider(PhoneDataProvider.class, "call_log");
		Robolectric.setupContentProvider(PhoneDataProvider.class, ContactsContract.AUTHORITY);
		// Seven messages: 3 in the inbox, 2 sent, 1 draft and 1 failed. Each is inserted with
		// empty values into its box's URI.
		String[] boxes = { "inbox", "inbox", "inbox", "sent", "sent", "draft", "failed" };
		for (String box : boxes) {
			app().getContentResolver().insert(Uri.parse("content://sms/" + box), new ContentValues());
		}
		// Two outgoing calls, one incoming, one rejected and one missed. PhoneDataTest counts the
		// rejected call as received, which gives 2.
		int[] callTypes = { CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.INCOMING_TYPE,
				ClearCallLogs.REJECTED_CALLS, CallLog.Calls.MISSED_TYPE };
		for (int type : callTypes) {
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.TYPE, type);
			call.put(CallLog.Calls.DATE, System.currentTimeMillis());
			app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		}
		// Only the first contact is unstarred and has been contacted. The second is starred and
		// the third was never contacted.
		long[][] contacts = { { 0, 1000 }, { 1, 2000 }, { 0, 0 } }; // starred, last_time_contacted
		for (long[] contact : contacts) {
			ContentValues values = new ContentValues();
			values.put("starred", contact[0]);
			values.put("last_time_contacted", contact[1]);
			app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		}
		// One 2 MB APK at the storage root and one 1 MB APK under Backup.
		file(new File(Environment.getExternalStorageDirectory(), "old.apk"), 2 << 20);
		file(new File(Environment.getExternalStorageDirectory(), "Backup/old.apk"), 1 << 20);
	}

	/** An installed, launchable app with its cache sizes, running as pid with pssKb of memory. */
	static void install(String pkg, String label, long cache, long externalCache, int pid, int pssKb) {
		// A minimal PackageInfo: installed, labelled, with a source path under /data/app. Its
		// PackageStats carries the cache sizes that the package manager reports.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cache;
		stats.externalCacheSize = externalCache;
		shadowOf(app().getPackageManager()).addPackage(info, stats);
		// A main activity with a MAIN/LAUNCHER filter, so that a query for launchable apps finds
		// the package.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		// A running service with this pid links the package to the PSS entry that
		// getProcessMemoryInfo returns.
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(pkg, pkg + ".Sync");
		service.pid = pid;
		SERVICES.add(service);
		PSS_KB.put(pid, pssKb);
	}

	static File file(File file, int size) throws IOException {
		// Creates any missing parent folders, then writes size zero bytes, replacing an existing
		// file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	/** Runs the main looper, with its clock, until the condition holds; background work goes on meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// Each round idles the main looper for 100 ms of its clock and then checks the condition.
		// At most 300 rounds gives 30 s of looper time before the AssertionError. Because the idle
		// comes first, waitFor(() -> true) runs exactly one idle, which other tests use to flush
		// posted work.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			// A 10 ms real pause, so that background threads can make progress between idles.
			LockSupport.parkNanos(10000000);
		}
		throw new AssertionError("timed out");
	}

	/** The texts a person sees on the screen, one line a view. */
	static String texts(View view) {
		StringBuilder shown = new StringBuilder();
		// Takes only visible TextViews (Buttons included) with non-empty text, depth first in
		// child order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			shown.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return shown.toString();
	}
}
