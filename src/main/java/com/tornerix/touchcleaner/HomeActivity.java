/*
 * Runs the app's main screen: a navigation drawer whose positions swap cleaner fragments into one
 * content frame, with the title tracked in the static `title` field. `onCreate` builds the
 * toolbar, drawer, banner ad and start-up dialogs. It shows the dashboard first and then lets a
 * notification's launch intent switch screens. The static `openConfig` flag, checked in `onResume`
 * and after the TouchCleaner dialog closes, redirects to the Configure screen. Static helpers show
 * help and what's-new dialogs, open market pages and schedule the repeating auto-notification
 * alarms.
 */
package com.tornerix.touchcleaner;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class HomeActivity extends ActionBarActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Compared with the stored "version" preference in onCreate, so a different value makes the
	 * next launch show the help and what's-new dialogs once more.
	 */
	private String	CURRENT_VERSION = "2.0.1";
	public static String[] mTitles;
	/**
	 * Holds the title of the current screen; the drawer saves it on open and restores it on close,
	 * and onBackPressed reads the bar title to tell the dashboard apart.
	 */
	public static String title;
	/**
	 * When true, onResume or the dismissal of the TouchCleaner dialog replaces the content with
	 * Configure; open1TouchConfig sets it back to false.
	 */
	public static boolean openConfig = false;
	private AdView adView;
	private ProgressBar toolbarProgressBar;
	/**
	 * Evaluated once when the class loads, from the running SDK level.
	 */
	public static boolean isKitKatPlus = isKitKatPlus();
	// One repeating check per type; the index is also the alarm's request code.
	private static final String[] AUTO_NOTIFICATION_TYPES = { AutoNotificationReceiver.CACHECLEAR_NI,
			AutoNotificationReceiver.CLEANRAM_NI, AutoNotificationReceiver.DELETEOBSOLETEAPKS_NI };
	/**
	 * Parallel to AUTO_NOTIFICATION_TYPES: enableAutoNotifications uses entry i with type i and
	 * loops over the types' length, so both arrays must stay the same length.
	 */
	private static final long[] AUTO_NOTIFICATION_INTERVALS = { AlarmManager.INTERVAL_HALF_DAY,
			AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		toolbarProgressBar = (ProgressBar) findViewById(R.id.toolbarProgressBar);
		// The default spinner stays hidden; visible progress goes through toolbarProgressBar via
		// setMyProgressBarVisibility.
		setProgressBarIndeterminateVisibility(false);
		title = getString(R.string.app_name);

		mTitles = getResources().getStringArray(R.array.drawer_options);
		System.out.println(mTitles.length);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		



		// Set the adapter for the list view
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_item, R.id.content, mTitles));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			// Puts back the title saved when the drawer opened, so the current screen's name
			// returns after browsing the drawer.
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(title);
			}

			public void onDrawerOpened(View drawerView) {
				// Saves the current screen title before the bar switches to the app name while the
				// drawer is open.
				title = getSupportActionBar().getTitle().toString();
				getSupportActionBar().setTitle(R.string.app_name);
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// The dashboard is shown first; openNotifiedScreen at the end of onCreate may replace it
		// when the app was opened from an auto notification.
		selectItem(0);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		// The empty default means a fresh install also counts as a new version.
		String previous_version = prefs.getString("version", "");
		if (!previous_version.equals(CURRENT_VERSION)){
			//First launch of this version. Show whatsNew
			whatsNew(this, true);
			// The help dialog is created first and the what's-new dialog second, so the what's-new
			// dialog appears on top of it.
			whatsNew(this, false);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("version", CURRENT_VERSION);
			editor.commit();
		}
		boolean show_noti = prefs.getBoolean("notificationIcon", false);
		// Applies the "notificationIcon" preference, off unless the user enabled it.
		AppSettings.pushNotification(show_noti, this);

		
		// The banner is built in code and added to adMobLayout; onConfigurationChanged repeats
		// these steps with a new instance.
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adMobLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);

		AutoNotificationReceiver.initiateNotification(this);
		new RateMe(this).show();
		openNotifiedScreen(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openNotifiedScreen(intent);
	}

	// A tapped auto notification (11, 12 or 13) opens the screen that clears what it reported.
	private void openNotifiedScreen(Intent intent) {
		// The default 0 matches no case, so an ordinary launch keeps the current screen. For
		// example, type 12 selects position 2 and shows RAMCleaner, and 13 selects position 5 and
		// shows ObsoleteAPKs.
		switch (intent.getIntExtra(AutoNotificationReceiver.NOTIFICATION_TYPE, 0)) {
		case 11:
			selectItem(1);
			break;
		case 12:
			selectItem(2);
			break;
		case 13:
			selectItem(5);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (openConfig) {
			open1TouchConfig();
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		// Teardown errors are swallowed so that clearCache and super.onDestroy still run.
		if (adView != null){
			try{
				adView.stopLoading();
				adView.removeAllViews();
				adView.destroy();
			}catch(Exception e){
				
			}
		}
		ClearAppsCache.clearCache(getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restore so the toggle icon matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		
		// On every configuration change the old banner is removed and destroyed, and a fresh one
		// is loaded into the same layout; any exception leaves the steps done so far in place.
		if (adView != null){
			try{
				LinearLayout layout = (LinearLayout)findViewById(R.id.adMobLayout);
				layout.removeView(adView);
				adView.destroy();
				adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				layout.addView(adView);
				AdRequest adRequest = new AdRequest();
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
				adView.loadAd(adRequest);
			}catch(Exception e){
				
			}
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Handle your other action bar items...
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			switch (item.getItemId()) {
			case R.id.action_feedback:
				showFeedbackDialog();
				break;

			case R.id.action_settings:
				Intent appSettings = new Intent(this, AppSettings.class);
				startActivity(appSettings);
				break;
			case R.id.action_help:
				// Help reuses the what's-new dialog in help mode, which loads the remote help
				// page.
				whatsNew(this, true);
				break;

			default:
				break;
			}

			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	@Override
	public void onBackPressed() {
		// Any title other than the app name, compared case-insensitively, means a non-dashboard
		// screen, so back returns to the dashboard. For example, on "Configure" back shows the
		// dashboard, and on the dashboard back does the default action.
		String tmpTitle = getSupportActionBar().getTitle().toString();
		if (tmpTitle.compareToIgnoreCase(getString(R.string.app_name)) != 0) {
			selectItem(0);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * popBackStack only enqueues a pop, so the entry count read by the loop does not drop mid-loop
	 * and one pop is queued per entry.
	 */
	public void clearFragments() {
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
	}

	// The click listener for ListView in the navigation drawer
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions follow R.array.drawer_options; position must be a valid index into mTitles unless
	 * it is 6, which opens the TouchCleaner dialog without changing the title, checked item or
	 * fragment.
	 */
	public void selectItem(int position) {
		// Positions follow the order of R.array.drawer_options.
		if (position == 6) {
			TouchCleaner touchCleaner = new TouchCleaner(this);
			touchCleaner.show();
			// The listener is attached after show; if openConfig was set by the time the dialog
			// closes, the Configure screen opens.
			touchCleaner.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (openConfig)
						open1TouchConfig();
				}
			});
			// Close the drawer
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			// Highlight the selected item, update the title, and close the
			// drawer
			mDrawerList.setItemChecked(position, true);
			title = mTitles[position];
			// The dashboard entry is titled with the app name, which is what onBackPressed checks
			// to decide whether back leaves the app.
			if (title.compareToIgnoreCase("dashboard") == 0) {
				title = getString(R.string.app_name);
			}
			// Positions without a case keep this empty Fragment, giving a blank content frame.
			Fragment fragment = new Fragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			switch (position) {
			case 0:
				fragment = new Dashboard();
				break;
			case 1:
				fragment = new ClearAppsCache();
				break;
			case 2:
				fragment = new RAMCleaner();
				break;
			case 3:
				fragment = new DeleteMessages();
				break;
			case 4:
				fragment = new ClearCallLogs();
				break;
			case 5:
				fragment = new ObsoleteAPKs();
				break;
			default:
				break;
			}
			// Clear all fragments
			clearFragments();

			// Replace the main fragment
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

			// Update title
			getSupportActionBar().setTitle(title);

			// Close the drawer
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}
	
	/**
	 * Shows a full-width dialog with a WebView. In help mode it loads the remote help page tagged
	 * with the app's versionCode, and the spinner hides when the page finishes. Otherwise it loads
	 * the bundled whatsnew.html asset and hides the spinner at once. Failures while loading are
	 * ignored and the dialog is still shown.
	 */
	public static void whatsNew(Context context, boolean help){
		final Dialog alertDialog = new Dialog(context, R.style.DialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.whats_new);
		alertDialog.setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = alertDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		window.setAttributes(lp);
		TextView abtTitle = (TextView) alertDialog
				.findViewById(R.id.abtTitle);
		
		final WebView wvWhatsNew = (WebView) alertDialog.findViewById(R.id.wvWhatsNew);
		Button positiveButon = (Button) alertDialog.findViewById(R.id.ok);
		
		wvWhatsNew.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		final ProgressBar webViewLoader = (ProgressBar)alertDialog.findViewById(R.id.webViewLoader);
		
		if (help){
			// Stays 0 if the package lookup fails, giving "?v=0" in the help URL.
			int version_code = 0;
			try{
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version_code = pInfo.versionCode;
			}
			catch(Exception e){
				
			}
			try{
				wvWhatsNew.loadUrl("http://www.app-maker.example/apps/1-touch-cleaner/help.html?v="+ version_code);
				abtTitle.setText(R.string.help);
				
				// The client is set after loadUrl starts; onPageFinished only hides the loader and
				// leaves link handling to the default client.
				wvWhatsNew.setWebViewClient(new WebViewClient(){
					
					@Override
					public void onPageFinished(WebView view, String url) {
						webViewLoader.setVisibility(View.GONE);						
					}					
				});
			}
			catch(Exception e){
				
			}
		}
		else{
			try{
				wvWhatsNew.loadUrl("file:///android_asset/whatsnew.html");
				webViewLoader.setVisibility(View.GONE);
			}
			catch(Exception e){
				
			}
		}
		
		
		
		
		positiveButon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		
		alertDialog.show();
		
	}
	
	/**
	 * Returns the label of the com.android.vending package. It returns null when the package is
	 * not installed or the lookup threw. It returns an empty string when the package info was
	 * found but the label could not be loaded.
	 */
	public static String getMarketAppName(Context context){
		PackageManager pm = context.getPackageManager();
		String marketAppName = "";
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
			marketAppName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			
		}
		if (info == null)
			marketAppName = null;
		return marketAppName;
	}
	/**
	 * Feedback dialog with a transparent window background so only the layout's own shape shows.
	 * Back cancels it but a touch outside does not. One button composes an email and the other
	 * opens this app's market page.
	 */
	public void showFeedbackDialog(){
		final Dialog feedback = new Dialog(this);
		feedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedback.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		feedback.setContentView(R.layout.feedback);
		feedback.setCancelable(true);
		feedback.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = feedback.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		window.setAttributes(lp);
		
		Button suggestionBug = (Button) feedback
				.findViewById(R.id.suggestionBug);
		
		
		Button rate5Stars = (Button) feedback
				.findViewById(R.id.rate5Stars);
		

		suggestionBug.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// The subject becomes the app name, the versionName if the lookup succeeds, then
				// the feedback string, joined by spaces.
				String versionText = getString(R.string.app_name);
				String device_name = "";

				try{
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionText += " " + pInfo.versionName;
				}
				catch(Exception e){

				}

				versionText += " " + getString(R.string.feedback);

				try{
					// Device maker, product, model and SDK level are written as HTML and turned
					// into styled text by Html.fromHtml before being sent as the body.
					device_name += "<strong>From Device: </strong>" + Build.MANUFACTURER + " " + Build.PRODUCT + "(" + Build.MODEL + ")<br/>Android Version: " + Build.VERSION.SDK_INT + "<br/><br/>";
				}
				catch(Exception e){

				}

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "contactus@app-maker.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, versionText);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(device_name));

				// A chooser lets the user pick the sending app; the dialog is closed right after.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));
				feedback.cancel();
			}
		});


		rate5Stars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HomeActivity.openMarketApp(HomeActivity.this, HomeActivity.this.getPackageName());
				feedback.cancel();
			}
		});


		feedback.show();
	}
	
	/**
	 * Clears the back stack and shows Configure with the title "Configure". That title is not the
	 * app name, so back returns to the dashboard. Resetting openConfig stops onResume from
	 * reopening the screen.
	 */
	public void open1TouchConfig(){
		clearFragments();
		Fragment fragment = new Configure();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		title = "Configure";
		getSupportActionBar().setTitle(title);
		openConfig = false;
	}
	
	public static boolean isKitKatPlus(){
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
	}

	/**
	 * Only moves the drawer highlight; the shown fragment is unchanged.
	 */
	public void updateCurrItem(int position) {
		mDrawerList.setItemChecked(position, true);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mDrawerList);
	}

	// Background tasks call this too, so the change is posted to the UI thread.
	public void setMyProgressBarVisibility(final boolean visible) {
		runOnUiThread(new Runnable() {
			public void run() {
				toolbarProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public static void appendLog(String text) {
		Log.d("TouchCleaner", text);
	}

	public static void openMarketApp(Context context, String appPackage) {
		ClearAppsCache.openMarket(context, appPackage);
	}

	public static void openProApp(Context context) {
		// The paid edition is looked up as this package name with ".pro" appended.
		openMarketApp(context, context.getPackageName() + ".pro");
	}

	/**
	 * PendingIntent matching ignores extras, so the three intents would count as one without the
	 * distinct request codes.
	 */
	private static Intent autoNotificationIntent(Context context, int index) {
		return new Intent(context, AutoNotificationReceiver.class)
				.setAction(AutoNotificationReceiver.ACTION_NOTIFICATION)
				.putExtra(AutoNotificationReceiver.NOTIFICATION_TYPE, AUTO_NOTIFICATION_TYPES[index]);
	}

	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists. Only request code 0 is
	 * checked, and it stands for all three alarms.
	 */
	public static boolean checkAlarmUp(Context context) {
		return PendingIntent.getBroadcast(context, 0, autoNotificationIntent(context, 0),
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	public static void enableAutoNotifications(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < AUTO_NOTIFICATION_TYPES.length; i++) {
			// With flags 0 an existing PendingIntent is reused, so calling this again replaces
			// each alarm rather than adding one. The first trigger is one interval from now; for
			// index 1 that is an hour later, then hourly. RTC alarms do not wake a sleeping
			// device.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, autoNotificationIntent(context, i), 0);
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
					+ AUTO_NOTIFICATION_INTERVALS[i], AUTO_NOTIFICATION_INTERVALS[i], pendingIntent);
		}
	}
}
