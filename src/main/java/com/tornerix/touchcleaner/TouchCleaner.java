/*
 * Shows a confirmation dialog that lists each clean-up enabled in three preference files, and on
 * confirmation runs each enabled one. The constructor builds the list from the same keys and
 * defaults that startClearProcess later reads, so the two must change together. startClearProcess
 * counts each job in the static count and starts it as a performTask on a background thread. The
 * clipboard is the exception and is cleared at once. A progress dialog is then shown. Each
 * finished job decrements count on the main thread. The one that brings it to zero closes the
 * progress dialog, reports success unless a call-log clear returned a negative value, and
 * dismisses this dialog.
 */
package com.tornerix.touchcleaner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.CallLog.Calls;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener for all three buttons; onClick tells them apart by comparing view
 * references.
 */
public class TouchCleaner extends Dialog implements
		View.OnClickListener {

	Button yes, no, configure;
	TextView touchCleanerInfo;
	Context mContext;
	/**
	 * Number of jobs started by the current run and not yet finished. It is static, so every
	 * instance shares it, and startClearProcess sets it back to zero at the start of each run.
	 */
	private static int count=0;
	/** Set when a call-log clear of this run was refused, so no success is shown for it. */
	private boolean cleanFailed = false;

	/**
	 * Assigned only when at least one job is still counted after queuing; it stays null in a
	 * clipboard-only run, which is why each dismiss call on it sits in a try block.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Read once in the constructor; null leaves the market line out of the list and makes
	 * clearMarketHistory do nothing.
	 */
	private String marketAppName;

	public TouchCleaner(Context context) {

		super ( context );
		// A window feature must be requested before setContentView adds content, so these two
		// calls cannot swap places.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE );
		this.setCancelable(true);

		this.mContext = context;

		this.setContentView(R.layout.touch_cleaner);

		yes = (Button) findViewById(R.id.yes);
		yes.setOnClickListener(this);

		no = (Button) findViewById(R.id.no);
		no.setOnClickListener(this);

		configure = (Button) findViewById(R.id.configure);
		configure.setOnClickListener(this);

		touchCleanerInfo = (TextView) findViewById(R.id.touchCleanerInfo);

		// Set the warning message
		SharedPreferences generalSettings = mContext.getSharedPreferences(
				"GeneralSettings", Context.MODE_PRIVATE);
		SharedPreferences callLogSettings = mContext.getSharedPreferences(
				"ClearCallLogsSettings", Context.MODE_PRIVATE);
		SharedPreferences smsSettings = mContext.getSharedPreferences(
				"DeleteMessages", Context.MODE_PRIVATE);

		// Get the market app name
		marketAppName=HomeActivity.getMarketAppName(mContext);

		// Each enabled clean-up appends "\n - " and its label to this base warning; every option
		// defaults to on except frequent calls.
		String message=mContext.getString(R.string.clean_warning);

		if (generalSettings.getBoolean("clear_apps_cache", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.all_apps_cache);
		if (generalSettings.getBoolean("clean_ram", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.clean_ram);
		if (generalSettings.getBoolean("delete_obsolete_apks", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.delete_obsolete_apks);
		if (generalSettings.getBoolean("clear_browser_history", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.browser_history);
		if (generalSettings.getBoolean("clear_clipboard", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.clipboard);
		if (generalSettings.getBoolean("market_history", true))
		{
			// Without a known market name the line is left out, yet startClearProcess still counts
			// and runs the market job, which then clears nothing.
			if(marketAppName!=null)
				message = message
					+ "\n - "
					+ String.format(mContext.getString(R.string.android_market_custom), marketAppName);
		}
		if (callLogSettings.getBoolean("dialled", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.dialled_call);
		if (callLogSettings.getBoolean("received", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.received_call);
		if (callLogSettings.getBoolean("missed", true))
			message = message
					+ "\n - "
					+ mContext.getString(R.string.missed_call);
		// Frequent calls are listed only from API 16, the same test that guards the job.
		if (callLogSettings.getBoolean("freqcall", false) && Build.VERSION.SDK_INT>=16)
			message = message
					+ "\n - "
					+ mContext.getString(R.string.frequently_called);
		// SMS lines appear only before KitKat; the job side tests the HomeActivity.isKitKatPlus
		// field rather than this method.
		if(!HomeActivity.isKitKatPlus()) {
			if (smsSettings.getBoolean("sent", true))
				message = message
						+ "\n - "
						+ mContext.getString(R.string.sms_sent);
			if (smsSettings.getBoolean("received", true))
				message = message
						+ "\n - "
						+ mContext.getString(R.string.sms_received);
			if (smsSettings.getBoolean("draft", true))
				message = message
						+ "\n - "
						+ mContext.getString(R.string.sms_draft);
			if (smsSettings.getBoolean("failed", true))
				message = message
						+ "\n - "
						+ mContext.getString(R.string.sms_failed);
		}

		touchCleanerInfo.setText(message);

	}


	public void onClick(View v) {

		if (v == yes) {
			startClearProcess();
		} else if (v == no) {
			dismiss();
		} else if(v == configure)
		{
			// No settings screen is opened from here; only the static flag on HomeActivity is set
			// before the dialog closes.
			HomeActivity.openConfig=true;
			dismiss();
		}
	}

	@SuppressLint("NewApi")
	public void startClearProcess()
	{
		// Both resets are needed because count is static and a dialog may run more than once;
		// stale values would end a run early or hide its success.
		count = 0;
		cleanFailed = false;
		SharedPreferences generalSettings = mContext.getSharedPreferences(
				"GeneralSettings", Context.MODE_PRIVATE);
		SharedPreferences callLogSettings = mContext.getSharedPreferences(
				"ClearCallLogsSettings", Context.MODE_PRIVATE);
		SharedPreferences smsSettings = mContext.getSharedPreferences(
				"DeleteMessages", Context.MODE_PRIVATE);

		// Clear All Application Caches
		if (generalSettings.getBoolean("clear_apps_cache", true)) {
			count++;
			// From API 11 plain execute runs tasks one at a time on a single thread, so the thread
			// pool is named to let the jobs run side by side; older releases use execute, which
			// already runs them in parallel.
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "clear_apps_cache" });
			else
				new performTask().execute("clear_apps_cache");
		}

		// Clean RAM Completely
		if (generalSettings.getBoolean("clean_ram", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "clean_ram" });
			else
				new performTask().execute("clean_ram");
		}

		// Delete Obsolete APKs
		if (generalSettings.getBoolean("delete_obsolete_apks", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "delete_obsolete_apks" });
			else
				new performTask().execute("delete_obsolete_apks");
		}

		// Clear Browser History
		if (generalSettings.getBoolean("clear_browser_history", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "clear_browser_history" });
			else
				new performTask().execute("clear_browser_history");
		}

		// Clear Market History
		if (generalSettings.getBoolean("market_history", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "clear_market_history" });
			else
				new performTask().execute("clear_market_history");
		}

		// Clear Call Logs

		// DialledCalls
		if (callLogSettings.getBoolean("dialled", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "dialled" });
			else
				new performTask().execute("dialled");
		}

		// ReceivedCalls
		if (callLogSettings.getBoolean("received", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "received" });
			else
				new performTask().execute("received");
		}

		// MissedCalls
		if (callLogSettings.getBoolean("missed", true)) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "missed" });
			else
				new performTask().execute("missed");
		}

		// FrequentCalls
		if (callLogSettings.getBoolean("freqcall", false) && Build.VERSION.SDK_INT>=16) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "freqcall" });
			else
				new performTask().execute("freqcall");
		}

		// Delete SMS Messages
		// SentSMS
		if (smsSettings.getBoolean("sent", true) && !HomeActivity.isKitKatPlus) {
			// From KitKat on, none of the four SMS jobs is counted or started.
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "sms_sent" });
			else
				new performTask().execute("sms_sent");
		}

		// ReceivedSMS
		if (smsSettings.getBoolean("received", true) && !HomeActivity.isKitKatPlus) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "sms_received" });
			else
				new performTask().execute("sms_received");
		}
		
		// DraftSMS
		if (smsSettings.getBoolean("draft", true) && !HomeActivity.isKitKatPlus) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "sms_draft" });
			else
				new performTask().execute("sms_draft");
		}
		
		// FailedSMS
		if (smsSettings.getBoolean("failed", true) && !HomeActivity.isKitKatPlus) {
			count++;
			if (Build.VERSION.SDK_INT >= 11)
				new performTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { "sms_failed" });
			else
				new performTask().execute("sms_failed");
		}
		// Clear Clip Board
		if (generalSettings.getBoolean("clear_clipboard", true)) {
			// The clipboard is cleared right away on the click thread, so it never goes through
			// performTask. It takes back its own count itself, after every task is queued, so it
			// ends the process only when it is the sole clean-up.
			count++;
			clearClipboard();
		}
		// Worked example with defaults before KitKat. Eight general and call-log jobs, four SMS
		// jobs and the clipboard bring count to 13. clearClipboard drops it to 12, and the twelve
		// tasks count it down to zero. When called from onClick, onPostExecute cannot run until
		// this method returns, so progressDialog is set before any task can finish.
		if (count > 0)
			progressDialog = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.processing));
	}

	// Asks the system to free as much storage as the data partition holds,
	// which makes it drop all application caches
	private void clearCacheAllAppsInternal() {
		try {
			PackageManager pm = mContext.getPackageManager();
			// freeStorage is looked up by reflection with a long size and an IntentSender; any
			// Throwable from the lookup or the call is swallowed, so the job ends quietly either
			// way.
			Method methodFreeStorage = PackageManager.class.getMethod("freeStorage",
					long.class, IntentSender.class);
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// Casting before multiplying keeps the product in long: 3,000,000 blocks of 4096 bytes
			// is 12,288,000,000, far past the int limit. The value is the partition's total size,
			// not its free space.
			long freeSize = (long) stat.getBlockCount()
					* stat.getBlockSize();
			methodFreeStorage.invoke(pm, freeSize, null);
		} catch (Throwable t) {
		}
	}

	/**
	 * With systemApps true every installed package is visited; with false, packages flagged
	 * FLAG_SYSTEM are skipped. Either way only packages that have a launch intent get their cache
	 * deleted through ClearAppsCache.deleteAppCache.
	 */
	private void clearCacheAllAppsExternal(boolean systemApps) {
		List<PackageInfo> list = mContext.getPackageManager()
				.getInstalledPackages(0);
		for (int n = 0; n < list.size(); n++) {
			PackageInfo pi = list.get(n);
			ApplicationInfo aInfo = pi.applicationInfo;
			if ((systemApps == true)
					|| ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)) {
				if (mContext.getPackageManager().getLaunchIntentForPackage(
						pi.packageName) != null)
					ClearAppsCache.deleteAppCache(pi.packageName, mContext);
			}
		}
	}

	// Intentionally does nothing
	private void clearBroswerHistory() {
	}

	// This is being called during click, no need execute a thread
	@SuppressLint("NewApi")
	private void clearClipboard() {
		try {
			// Below API 11 only the text clipboard exists, so it is blanked with an empty string;
			// later releases replace the primary clip with an empty plain-text clip. Any exception
			// is ignored, so the countdown below still happens.
			if (Build.VERSION.SDK_INT < 11) {
				ClipboardManager clipboard = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText("");
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", "");
				clipboard.setPrimaryClip(clip);
			}
		} catch (Exception e) {

		}
		count--; // Will be called during click and should be decremented
		// Reached only when no task was queued, because tasks finish on the main thread after the
		// click returns. Unlike onPostExecute, this path starts no result screen and does not read
		// cleanFailed. Its dismiss call throws on the null progressDialog, which the catch
		// absorbs.
		if (count <= 0) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			Toast.makeText(mContext, mContext.getString(R.string.success),
					Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	private void clearMarketHistory() {
		if(marketAppName != null){

			// A fixed locale keeps the lower-casing, and so the word match, independent of the
			// device language.
			String marketName=marketAppName.toLowerCase(Locale.ENGLISH);

			// The "play" test comes first, so a name holding both words takes this branch.
			if(marketName.contains("play")) // Google Play Store
			{
				try
				{
					SearchRecentSuggestions suggestions =
							new SearchRecentSuggestions(mContext,
									"com.google.android.finsky.RecentSuggestionsProvider",
									SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
					suggestions.clearHistory();

				}catch(Exception e){}
				// A second clear against the same provider authority; each attempt catches its own
				// exception, so this one runs even if the first failed.
				try
				{
					SearchRecentSuggestions suggestions =
							new SearchRecentSuggestions(mContext,
									"com.google.android.finsky.RecentSuggestionsProvider",
									SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
					suggestions.clearHistory();
					
				}catch(Exception e){}

			}
			else if(marketName.contains("market")) {
				// Names holding "market" use a different suggestions authority; a name matching
				// neither word clears nothing.
				try {
					SearchRecentSuggestions suggestions =
							new SearchRecentSuggestions(mContext,
									"com.android.vending.SuggestionsProvider",
									SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
					suggestions.clearHistory();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns true only when getPackageInfo returns without throwing; any exception, such as an
	 * unknown package name, gives false.
	 */
	public boolean isPackageExists(String targetPackage){
        
        PackageManager pm=mContext.getPackageManager();
         boolean exists = false;
         try{
                 pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
                 exists = true;
         }catch (Exception e){ }
         return exists;
}

	/**
	 * Computed once per instance as part of construction; from Android M the reflection path in
	 * clearCacheAllAppsInternal is skipped and only the per-package clear runs.
	 */
	private final boolean marshmallowAndAbove = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/**
	 * One instance runs one job: the key passed to execute picks the work in doInBackground, and
	 * onPostExecute takes part in the shared countdown.
	 */
	private class performTask extends AsyncTask<String, Void, Integer> {

		String actionType = "";

		protected Integer doInBackground(String... actionTypes) {
			// Only the first argument is read. A key matching no branch does no work but is still
			// counted down in onPostExecute. The result is always 0 and nothing reads it.
			actionType = actionTypes[0];

			if (actionType.equals("clear_apps_cache")) {
				if (!marshmallowAndAbove) {
					clearCacheAllAppsInternal();
				}
				clearCacheAllAppsExternal(true);
			} else if (actionType.equals("clean_ram")) {
				RAMCleaner.cleanRAMCompletely(mContext);
			} else if (actionType.equals("delete_obsolete_apks")) {
				ObsoleteAPKs.deleteObsoleteAPKs(mContext, true);
			} else if (actionType.equals("clear_browser_history")) {
				clearBroswerHistory();
			} else if (actionType.equals("clear_market_history")) {
				clearMarketHistory();
			} else if (actionType.equals("dialled")) {
				// A negative return from clearCallLog marks the whole run failed; the
				// or-assignment keeps a failure set by another task, so a later success cannot
				// clear it.
				cleanFailed |= ClearCallLogs.clearCallLog(Calls.OUTGOING_TYPE, mContext) < 0;
			} else if (actionType.equals("received")) {
				cleanFailed |= ClearCallLogs.clearCallLog(Calls.INCOMING_TYPE, mContext) < 0;
			} else if (actionType.equals("missed")) {
				cleanFailed |= ClearCallLogs.clearCallLog(Calls.MISSED_TYPE, mContext) < 0;
			} else if (actionType.equals("freqcall") && Build.VERSION.SDK_INT>=16) {
				ClearCallLogs.clearCallLog(ClearCallLogs.CALL_FREQUENT_TYPE, mContext);
			} else if (actionType.equals("sms_sent")) {
				// The SMS jobs pass a box name to DeleteMessages instead of the job key.
				DeleteMessages.deleteMessages("sent", mContext);
			} else if (actionType.equals("sms_received")) {
				DeleteMessages.deleteMessages("received", mContext);
			} else if (actionType.equals("sms_draft")) {
				DeleteMessages.deleteMessages("draft", mContext);
			} else if (actionType.equals("sms_failed")) {
				DeleteMessages.deleteMessages("failed", mContext);
			}
			return 0;

		}

		protected void onPostExecute(Integer result) {
			// Whichever task finishes last closes the progress dialog, shows the result screen and
			// the toast unless a call-log clear was refused, and dismisses this dialog.
			count--;
			if (count <= 0) {
				try {
					progressDialog.dismiss();

					// If dismiss throws, the rest of this block, including the result screen, is
					// skipped, while the toast and dismiss below still run.
					Intent OneTouchIntent = new Intent(mContext,
							Successful.class);
					OneTouchIntent.putExtra("text",
							mContext.getString(R.string.one_touch_cleaned));
					if (!cleanFailed)
						mContext.startActivity(OneTouchIntent);
				} catch (Exception e) {
				}
				if (!cleanFailed)
					Toast.makeText(mContext, mContext.getString(R.string.success),
							Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}
	}

}
