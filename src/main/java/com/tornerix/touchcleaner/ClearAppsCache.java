/*
 * Lists the installed apps that have a launcher entry, shows their internal and external cache
 * sizes in an expandable list, and clears the caches the user leaves ticked. onResume starts a
 * worker thread that reads the package list and asks PackageManager, by reflection, for each
 * package's sizes. One shared observer counts the replies down, and the last reply builds the
 * internal rows (apps) and external rows (extApps) and posts message 3. messageHandler handles
 * that message on the UI thread: it puts a System Cache row at the front and hands both lists to
 * the adapter, where row 0 expands to show the per-app internal caches. totalCache holds the byte
 * total of the ticked rows and is changed by the scan, the checkboxes, select all/none and message
 * 3. The deleteSelectedCaches task does the clearing: row 0 goes through freeStorage by
 * reflection, and every other row deletes that app's external cache directory.
 */
package com.tornerix.touchcleaner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClearAppsCache extends Fragment {
	
	/**
	 * Largest icon size in pixels that iconResize lets through; SetIconSizeBasedOnDPI sets it from
	 * the screen density.
	 */
	public static float iconMaxWidth, iconMaxHeight;
	public ExpandableListView appList;
	/**
	 * appNewInstance is true from onCreateView until the first scan ends in message 3 or 5. While
	 * it is true, onResume shows the full-screen loader and the scan posts status text.
	 * fromPreference is only ever reset to false here.
	 */
	public static boolean appNewInstance = false, fromPreference = false;
	/**
	 * Action of the broadcast that freeStorage sends back when a refresh is wanted;
	 * RefreshListener is registered for it in onResume and answers with message 4.
	 */
	public static String BROADCAST_ACTION = "com.tornerix.touchcleaner.RefreshApp";
    /**
     * Used instead of BROADCAST_ACTION when no refresh is wanted; no receiver in this class
     * listens for it.
     */
    public static String BROADCAST_NOACTION = "com.tornerix.touchcleaner.NoRefreshApp";
    private RefreshListener refreshListener;
	/**
	 * Package name to [internal cache bytes, external cache bytes], filled by the size observer
	 * and read by mapTheAppsAndGenExtApps. Entries are kept from scan to scan and replaced by
	 * package name.
	 */
	public Map<String, ArrayList<Long>> actualSizeMap = new HashMap<String, ArrayList<Long>> ();
	/**
	 * Package name to the tick state the user set. It outlives rescans so that a row the user
	 * unticked stays unticked, and it is emptied after a clear-all and by select all/none.
	 */
	public Map<String, Boolean> actualSelectionMap = new HashMap<String, Boolean> ();
	public ItemsExpandableAdapter itemsAdapter;
	/**
	 * allApps holds every listed package. apps holds the internal-cache rows shown under row 0.
	 * After message 3, extApps holds the System Cache row followed by the external-cache rows.
	 */
	public ArrayList<PInfo> apps, extApps, allApps;
	/**
	 * totalCache is the byte total of the ticked rows. totalIntCache and totalExtCache are the
	 * sums of the rows kept by the latest mapping.
	 */
	public long totalCache = 0, totalIntCache = 0, totalExtCache = 0;
	public static boolean searchActive = false;
	/**
	 * refreshing marks a rescan the user asked for, and messages 3 and 5 clear it. clearingCache
	 * stops the Clean button from starting a second task while one is running.
	 */
	boolean refreshing = false, clearingCache = false;
	LinearLayout customLoader;
	TextView status, statusTitle;
	public Comparator<PInfo> comparator;
	String[] menuItems = null;
	CharSequence[] sortingOption = null;
	/**
	 * When a scan thread starts while this is set, it returns at once. It is cleared once every
	 * size request has been issued, which can happen before the observer's replies arrive.
	 */
	public boolean threadRunning = false;
	public SearchView searchView;
	private long processStartTime =0;
	/**
	 * On API 23 and above the System Cache row is manual only: it is left unticked, its bytes are
	 * kept out of the total, and ticking it opens storage settings.
	 */
	final boolean marshmallowAndAbove = (android.os.Build.VERSION.SDK_INT >= 23);
	/**
	 * Starts false, so the first select all/none tap deselects everything; later taps alternate
	 * between the two.
	 */
	private boolean actionSelectAll = false;
	/**
	 * Number of size replies still due in the current scan, counted down by the observer.
	 */
	public static int totalAppsG = 0;
	public int appMode;
	
	/**
	 * Builds the view, wires the toolbar back arrow, list clicks and the Clean button, and starts
	 * with empty lists. The saved sort order is read here with a default of 3 (size, largest
	 * first). The scan itself starts in onResume.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		((HomeActivity) getActivity()).updateCurrItem(1);
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	((HomeActivity) getActivity()).onBackPressed();
			}
		});
		View rootView = inflater.inflate(R.layout.apps_layout, null);
		menuItems = getResources().getStringArray(R.array.context_menu_items);
		sortingOption = getResources().getStringArray(R.array.sorting_options);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (marshmallowAndAbove) {
			appMode = R.layout.list_single_multiple;
		} else {
			appMode = R.layout.list_single;
		}
		TextView emptyText = (TextView) rootView.findViewById(R.id.no_apps);
		appList = (ExpandableListView) rootView.findViewById(R.id.appList);
		appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		    @Override
		    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		    		// Row 0 is the System Cache row, so returning false lets the list expand or
		    		// collapse it. Any other row opens the dialog for clearing that one app and
		    		// consumes the click.
		    		if (groupPosition == 0) {
		    			return false;
		    		} else {
		    			deleteAppCacheDialog(itemsAdapter.getGroup(groupPosition), groupPosition);
		    			return true;
		    		}
		    	}
		    });
		appList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Only group 0 has children, so the child is taken from group 0. The tap opens the
				// app's system details page, because these internal caches are cleared there by
				// hand.
				openDetails(getActivity(), itemsAdapter.getChild(0, childPosition).pname);
				if (marshmallowAndAbove) {
					Toast.makeText(getActivity(), getString(R.string.how_to_clear_cache_marshmallow), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.how_to_clear_cache), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		appList.setEmptyView(emptyText);
		comparator = getComparator(sp.getInt("sorting", 3));
		apps = new ArrayList<PInfo>();
		allApps = new ArrayList<PInfo>();
		extApps = new ArrayList<PInfo>();
		// The adapter keeps its own copies of the lists, so later changes to apps and extApps
		// reach it only through itemsChanged.
		itemsAdapter = new ItemsExpandableAdapter(getActivity(), extApps, apps);
		appList.setAdapter(itemsAdapter);
		registerForContextMenu(appList);
		customLoader = (LinearLayout) rootView.findViewById(R.id.customLoader);
		status = (TextView) rootView.findViewById(R.id.status);
		statusTitle = (TextView) rootView.findViewById(R.id.status_title);
		
		Button cleanCacheButton = (Button) rootView.findViewById(R.id.cleanCache);
		
		cleanCacheButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!clearingCache) {
					// From API 11 the task goes to the thread-pool executor so that it runs
					// alongside other AsyncTasks; older versions use plain execute.
					if (Build.VERSION.SDK_INT >= 11) {
						new deleteSelectedCaches().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						new deleteSelectedCaches().execute("");
					}
				}
			}
		});
		
		// Makes the coming onResume use the full-screen loader and post scan status text.
		appNewInstance = true;
		refreshListener = new RefreshListener();
		// Default bounds, replaced by the density-based values on the next line.
		iconMaxWidth = 72f;
		iconMaxHeight = 72f;
		SetIconSizeBasedOnDPI(getActivity());
		setHasOptionsMenu(true);
		AutoNotificationReceiver.updateLastNotificationTime(11, getActivity());
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Registers the refresh receiver and starts a background scan. The refresh menu item and the
	 * end of a single-row clear also call this method directly to rescan.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	try { 
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(BROADCAST_ACTION);
    		getActivity().registerReceiver(refreshListener, intentFilter); 
    	} catch	(Exception e) {
    		
    	}
    	try {
    		// The first scan shows the full-screen loader; a later rescan only sets refreshing and
    		// shows the activity's progress bar.
    		if (appNewInstance) {
    			customLoader.setVisibility(View.VISIBLE);
    		} else {
    			refreshing = true;
    			((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
    		}
    		new Thread(new Runnable() {
				@Override
				public void run() {
					if (!threadRunning) {
						threadRunning = true;
						try {
							// The totals are reset so that a rescan does not add onto the sums of
							// the previous scan.
							totalCache = 0;
							totalIntCache = 0;
							totalExtCache = 0;
							if (appNewInstance) {
								updateStatus("Getting apps list...", false);
							}
							// Passing true keeps system packages as well. Element 0 is the list of
							// launchable packages, and element 1 is always empty.
							List allPack = getInstalledApps(true);
							allApps = new ArrayList<PInfo> (((ArrayList<PInfo>)allPack.get(0)));
							Collections.sort(allApps, comparator);
							apps = new ArrayList<PInfo>();
							extApps = new ArrayList<PInfo>(); 
							// With no launchable packages, message 5 ends the loading state
							// without building any rows.
							if (allApps.size() == 0) {
								messageHandler.sendEmptyMessage(5);
							} else {
								totalAppsG = allApps.size();
								// One observer takes every package's sizes. Its callbacks come on
								// several threads at once, so it takes them one at a time.
								final IPackageStatsObserver.Stub sizeObserver = new IPackageStatsObserver.Stub() {
									@SuppressLint("NewApi") 
									@Override
									public synchronized void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
										// While the scan is running, totalCache follows the sums
										// gathered so far; message 9 shows it through
										// updateClearCacheValue.
										totalCache = totalIntCache + totalExtCache;
										if (appNewInstance) {
											updateStatus(pStats.packageName, false);
										}	
										// Index 0 holds the internal cache, and index 1 starts as
										// a 0 placeholder.
										ArrayList<Long> sizes = new ArrayList<Long> ();
										sizes.add(pStats.cacheSize);
										totalIntCache += sizes.get(0);
										sizes.add(0L);
										if (Build.VERSION.SDK_INT >= 11) {
											// On API 11 and above, the external size is inserted
											// at index 1 and the placeholder moves to index 2. For
											// example, an internal cache of 20480 and an external
											// cache of 9000 give [20480, 9000, 0].
											sizes.add(1, pStats.externalCacheSize);
											totalExtCache += sizes.get(1);
										}
										actualSizeMap.put(pStats.packageName, sizes);
										// The callbacks arrive separately for each package,
										// so a shared countdown is the only sign that the
										// last one has arrived. Failed lookups come here too,
										// with empty sizes, so a package that throws cannot
										// hold up the final step.
										totalAppsG -= 1;
										if (totalAppsG <= 0) {
											// The mapping takes the unticked caches off, so
											// the listed totals are added after it.
											totalCache = 0;
											// After this call, totalCache is minus the sizes of
											// the unticked external rows. Example: with 3 MB
											// internal, 2 MB external and one unticked external
											// row of 500 KB, the mapping leaves -500 KB and the
											// next line brings the total to 4.5 MB. Message 3 then
											// handles the System Cache row.
											mapTheAppsAndGenExtApps();
											totalCache += totalIntCache + totalExtCache;
											// Sorting here means both adapter lists follow the
											// chosen comparator before message 3 hands them over.
											Collections.sort(apps, comparator);
											Collections.sort(extApps, comparator);
											Collections.sort(allApps, comparator);
											// Message 3 runs on the handler's thread, so the rows
											// are built and the views are touched there rather
											// than on this callback's thread.
											messageHandler.sendEmptyMessage(3);
											if (appNewInstance) {
												updateStatus("Done!", false);
											}
										}
									}
								};
								// Each package gets its own asynchronous request. The replies come
								// back through sizeObserver in any order, and the countdown finds
								// the last one.
								for (int i = 0; i < allApps.size(); i++) {
									PackageManager p = getActivity().getPackageManager();
									try {
										// getPackageSizeInfo is looked up by reflection for each
										// package. If the lookup or the call throws, the package
										// is counted down with empty sizes.
										Method sizeSignature = p.getClass().getMethod("getPackageSizeInfo", new Class[] {String.class, IPackageStatsObserver.class});
										try {
											sizeSignature.invoke(p, new Object[] { allApps.get(i).pname, sizeObserver });
										} catch (Exception e) {
											sizeObserver.onGetStatsCompleted(new PackageStats(allApps.get(i).pname), false);
											e.printStackTrace();
										}
									} catch (Exception e) {
										sizeObserver.onGetStatsCompleted(new PackageStats(allApps.get(i).pname), false);
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached once every request has been issued or an exception has ended the
						// loop.
						threadRunning = false;
					}
				}
    		}).start(); 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Unregisters the refresh receiver. The catch covers the case where it is not registered at
	 * that moment.
	 */
	@Override
	public void onPause() {
		try { getActivity().unregisterReceiver(refreshListener); }
		catch (Exception e) { }
		
		super.onPause();
	}
	
	/**
	 * Uses 1024-based units with at most one decimal place and no trailing zero. For example, 1536
	 * gives "1.5 KB", 2048 gives "2 KB" and 5242880 gives "5 MB".
	 */
	public static String sizeToStr(long size) {
		String ret = "";
		DecimalFormat df = new DecimalFormat("#.#");
		if (size < 1024) {
			ret = size + " B";
		} else if (size < 1048576) {
			ret = df.format(size/1024d) + " KB";
		} else {
			ret = df.format(size/1048576d) + " MB";
		}
		return ret;
	}
	
	/**
	 * Returns the total rounded to whole units, as {value, unit}. Anything under 1024 bytes
	 * reports "0" "B". Example: 1600000 bytes is 1.53 MB, which rounds to {"2", "MB"}.
	 */
	public String[] getCacheValue() {
		String[] values = new String[2];
		if (totalCache < 1024) {
			values[0] = "0";
			values[1] = "B";
		} else if (totalCache < 1048576) {
			values[0] = Math.round(totalCache/1024d) + "";
			values[1] = "KB";
		} else if (totalCache < 1073741824) {
			values[0] = Math.round(totalCache/1048576d) + "";
			values[1] = "MB";
		} else {
			values[0] = Math.round(totalCache/1073741824d) + "";
			values[1] = "GB";
		}
		return values;
	}
	
	/**
	 * From API 9 this opens the public app-details settings screen with a package: URI. Older
	 * versions open the Settings app's InstalledAppDetails directly, passing the package as an
	 * extra whose key depends on whether the level is 8 or lower.
	 */
	public static void openDetails(Context c, String appPackage) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT; 
		if (apiLevel >= 9) {
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", appPackage, null);
            intent.setData(uri);
		} else {
            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, appPackage);
	    }
		c.startActivity(intent);
	}
	
	/**
	 * Maps the saved sort index 0 to 5 onto a comparator and also stores it in the field. Any
	 * other value gives name order, A to Z.
	 */
	public Comparator<PInfo> getComparator(int sorting) {
		switch (sorting) {
			case 0: comparator = new AppSortByNameAsc();
					break;
			case 1: comparator = new AppSortByNameDesc();
					break;
			case 2: comparator = new AppSortBySizeAsc();
					break;
			case 3: comparator = new AppSortBySizeDesc();
					break;
			case 4: comparator = new AppSortByDateAsc();
					break;
			case 5: comparator = new AppSortByDateDesc();
					break;
			default: comparator = new AppSortByNameAsc();
					break;
		}
		return comparator;
	}
	
	/**
	 * The header shows the row's name, version and resized icon. Long-pressing a child row reports
	 * group 0, so internal-cache rows get the System Cache menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		if (v.getId() == R.id.appList) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			long packedPosition = info.packedPosition;
			int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			PInfo item = itemsAdapter.getGroup(groupPosition);
			Spannable title = new SpannableString(item.appname + " " + item.versionName);
        	title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.setHeaderTitle(title);
			Drawable icon = item.icon;
			menu.setHeaderIcon(Bitmap2Drawable(getActivity(),ClearAppsCache.iconResize(icon)));
			// Row 0 gets the text of menu item 1 but with id 0, so case 0 in onContextItemSelected
			// handles it as the clear-all or storage-settings choice.
			if (groupPosition == 0) {
				menu.add(0, 0, 0, menuItems[1]);
			} else {
				// The other rows get every entry, and each entry's id equals its index in
				// menuItems, which is the value the switch in onContextItemSelected tests.
				for(int i = 0; i<menuItems.length; i++) {
					menu.add(0, i, i, menuItems[i]);
				}
			}
		}
		
	}
	
	/**
	 * Dispatches on the item id, which equals the menuItems index. Id 0 means clearing the system
	 * cache on row 0 and opening the app on any other row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		long packedPosition = info.packedPosition;
		int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
		int menuItemIndex = item.getItemId();
		PInfo appInfo = itemsAdapter.getGroup(groupPosition);
		switch (menuItemIndex) {
				// On API 23 and above the system cache is cleared from storage settings. Earlier
				// versions call freeStorage, which broadcasts BROADCAST_ACTION and so leads to
				// message 4.
				case 0: if (groupPosition == 0) {
							if (marshmallowAndAbove) {
								openStorageSettings();
							} else {
								clearCacheAllApps(true);
							}
						} else {
							openApp(getActivity(), appInfo.pname);
						}
				        break;
				case 1: openDetails(getActivity(), appInfo.pname);
						Toast.makeText(getActivity(), getString(R.string.how_to_clear_cache), Toast.LENGTH_LONG).show();
						break;
				case 2: openDetails(getActivity(), appInfo.pname);
						break;
				case 3: openMarket(getActivity(), appInfo.pname);
						break;
				case 4: shareApp(appInfo.appname, appInfo.pname);
						break;
		}
	    return true;
	}
	
	/**
	 * getLaunchIntentForPackage returns null for a package with no launcher entry. The exception
	 * that follows is caught, and a toast says the app cannot be opened.
	 */
	public static void openApp(Context c, String appPackage) {
		try {
			PackageManager manager = c.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(appPackage);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(c, c.getString(R.string.app_not_openable), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * NEW_TASK is added because the caller may pass a context that is not an activity.
	 */
	public static void openMarket(Context c, String appPackage) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("market://details?id=" + appPackage));
	    c.startActivity(i);
	}
	
	/**
	 * Shares plain text made of the app name followed by the store's web page for the package,
	 * through the system chooser.
	 */
	private void shareApp(String title, String appPackage) {
		Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_TEXT, title + " - https://play.google.com/store/apps/details?id=" + appPackage);
	    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
	}
	
	/**
	 * A bitmap that fits inside the bounds is returned as it is. A larger one is scaled on each
	 * axis on its own to exactly the bounds, so a 144x96 icon with a 72 bound gets scales 0.5 and
	 * 0.75 and comes out as 72x72.
	 */
	public static Bitmap iconResize (Drawable icon) {
		Bitmap bitmap = drawableToBitmap(icon);
		if (bitmap != null) {
			if (!(bitmap.getHeight() <= iconMaxHeight && bitmap.getWidth() <= iconMaxWidth)) {
				float scaleWidth = iconMaxWidth / bitmap.getWidth();
				float scaleHeight = iconMaxHeight / bitmap.getHeight();
				Matrix matrix = new Matrix();
	    		matrix.postScale(scaleWidth, scaleHeight);
	    		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		return bitmap;
	}
	
	/**
	 * Passes a null bitmap through as null, which covers icons that drawableToBitmap could not
	 * convert.
	 */
	public static Drawable Bitmap2Drawable(Context context, Bitmap bitmap){	
		if(bitmap == null) return null;
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	/**
	 * A BitmapDrawable gives its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap of its intrinsic size. A drawable with no intrinsic size makes createBitmap throw,
	 * and that case returns null.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap = null;
		try {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		} catch (Exception e) { bitmap = null; }
		return bitmap;
	}
	
	/**
	 * Adds up the file lengths under dir, going down through subdirectories. A missing or
	 * unreadable directory adds 0.
	 */
	private static long dirSize(File dir) {

	    long result = 0;
	    if(dir.exists()) {
	        File[] fileList = dir.listFiles();

	        if (fileList != null) {
	            for(int i = 0; i < fileList.length; i++) {
	                if(fileList[i].isDirectory()) {
	                    result += dirSize(fileList[i]);
	                } else {
	                    result += fileList[i].length();
	                }
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Returns a two-element list: element 0 holds the PInfo rows and element 1 is a list that
	 * nothing adds to.
	 */
	final List getInstalledApps(boolean getSysPackages) {
		List ret = new ArrayList(2);
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		ArrayList<PInfo> res_sd = new ArrayList<PInfo>();		
		List<PackageInfo> packs = getActivity().getPackageManager().getInstalledPackages(0);
		for (int i = 0; i<packs.size(); i++) {			
			PackageInfo p = packs.get(i);
			ApplicationInfo a = p.applicationInfo;
			// With getSysPackages false, system packages are skipped.
			if ((!getSysPackages) && (a.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				continue;
			}
			// Packages without a launch intent are skipped, so only apps the user can open are
			// listed.
			if (getActivity().getPackageManager().getLaunchIntentForPackage(p.packageName) == null) { 
				continue; 
			}
			if (marshmallowAndAbove) {
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = a.loadLabel(getActivity().getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.versionName = p.versionName;
			newInfo.versionCode = p.versionCode;
			newInfo.icon = a.loadIcon(getActivity().getPackageManager());
			// Every row starts ticked. Stored user choices are applied again later, for external
			// rows in mapTheAppsAndGenExtApps and for the System Cache row in message 3.
			newInfo.selected = true;
			String appFile = a.sourceDir;
			// The install date is the APK file's last-modified time, and the date comparators sort
			// by it.
			newInfo.installDate = new File(appFile).lastModified();
			newInfo.movable = false;
			newInfo.onSD = false;
			res.add(newInfo);
		}
		ret.add(res);
		ret.add(res_sd);
		return ret;
	}
	
	/**
	 * The threshold is stored in preferences as a string of bytes, with 5120000 as the default.
	 * The dialog opens when clear_all is true, or when the threshold is nonzero and the total is
	 * above it; for example, 6000000 against 5120000 opens it, and a threshold of 0 turns the
	 * automatic case off.
	 */
	private void clearCacheDialog(Boolean clear_all) {
		long autoCacheLimit = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("clearCacheValue", "5120000"));
		if (clear_all || (autoCacheLimit != 0 && (totalCache) > autoCacheLimit)) {
			String info = "";
			if (totalCache == 0) { 
				info = getString(R.string.clear_apps_cache_ni);
			} else {
				info = String.format(getString(R.string.clear_apps_cache_yi), sizeToStr(totalCache));
			}
			final AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= 21) {
				builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setMessage(info)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {			
					// On API 23 and above the answer yes leads to storage settings; earlier
					// versions clear through freeStorage and ask for a refresh broadcast.
					if (marshmallowAndAbove) {
						showWarningSystemStorage();
					} else {
						clearCacheAllApps(true);
					}
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alertB = builder.create();
			alertB.show();
		}
	}
	
	/**
	 * Callers reach this only on API 23 and above, which the Material dialog theme requires. The
	 * checkbox saves the do-not-ask preference on every toggle, so ticking it and then cancelling
	 * still skips the dialog next time. Once the preference is set, storage settings open directly
	 * and no toast is shown.
	 */
	@SuppressLint("NewApi")
	final void showWarningSystemStorage() {
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.dont_ask_me_again_pref), false)) {
			final View checkBoxLayout = View.inflate(getActivity(), R.layout.checkbox, null);
			CheckBox checkBox = ((CheckBox) checkBoxLayout.findViewById(R.id.checkbox));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
			    @Override
			    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    		SharedPreferences.Editor ed = sp.edit();
		    			ed.putBoolean(getString(R.string.dont_ask_me_again_pref), isChecked);
		    			ed.commit();
			    }
			});
			checkBox.setText(R.string.dont_ask_me_again);
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog);
			builder.setMessage(R.string.open_storage_settings)
			.setCancelable(true)
			.setView(checkBoxLayout)
			.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {			
					openStorageSettings();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alertB = builder.create();
			alertB.show();
		} else {
			startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
		}
	}
	
	/**
	 * Opens internal storage settings and shows a toast with the storage settings message.
	 */
	public void openStorageSettings() {
		startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
		Toast.makeText(getActivity(), R.string.storage_settings_msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Calls PackageManager.freeStorage by reflection. Any failure, including a missing method, is
	 * only printed, and then no broadcast comes back.
	 */
	final void clearCacheAllApps(boolean refresh) {
		Method freeStorage;
	    try {
	    	((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
	    	PackageManager packageManager = getActivity().getPackageManager();		    	
	    	freeStorage = PackageManager.class.getMethod("freeStorage", new Class[] { Long.TYPE, IntentSender.class });
	    	StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
	    	Object[] args = new Object[2];
	    	// The request is the whole data partition, block count times block size. The cast to
	    	// long comes before the multiplication, so for example 2,000,000 blocks of 4096 bytes
	    	// give 8,192,000,000, which does not fit in an int.
	    	args[0] = (long) stat.getBlockCount() * stat.getBlockSize();
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_ACTION);
	    	// refresh chooses which broadcast comes back: BROADCAST_ACTION reaches RefreshListener
	    	// and message 4, while BROADCAST_NOACTION has no receiver here.
	    	if (refresh) {
	    		intent.setAction(BROADCAST_ACTION);
	    	} else {
	    		intent.setAction(BROADCAST_NOACTION);
	    	}
	    	args[1] = PendingIntent.getBroadcast(getActivity(), 0, intent, 0).getIntentSender();
	    	freeStorage.invoke(packageManager, args);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

    /**
     * Deletes this app's own cache directory, leaving any error unreported.
     */
    public static void clearCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }
   
	/**
	 * Turns actualSizeMap into rows. apps and extApps must be empty before the call, otherwise
	 * rows are added twice. An internal cache is listed when it is above 12288 bytes. An external
	 * cache is listed when it is above 8192 bytes before API 23, or when it is nonzero on API 23
	 * and above. So an app with 10000 internal bytes and 9000 external bytes on API 22 appears
	 * only in extApps.
	 */
	final void mapTheAppsAndGenExtApps() {
		totalIntCache = 0; 
		totalExtCache = 0;
		for (int i = 0; i < allApps.size(); i++) {
			if (actualSizeMap.containsKey(allApps.get(i).pname)) {
				ArrayList<Long> sizes =	actualSizeMap.get(allApps.get(i).pname);
				if (sizes.get(0) > (long)12*1024) {
					// The internal row and the external row of the same app are separate PInfo
					// objects, so each one can hold its own codeSize and selected value.
					PInfo intCache = new PInfo(allApps.get(i));
					intCache.codeSize = sizes.get(0);
					totalIntCache += intCache.codeSize;
					apps.add(intCache);
				}
				if (((sizes.get(1) > (long)8*1024) && !marshmallowAndAbove) || ((sizes.get(1) != 0L) && marshmallowAndAbove)) {
					PInfo extCache = new PInfo(allApps.get(i));
					extCache.codeSize = sizes.get(1);
					totalExtCache += extCache.codeSize;
					// An external row that the user unticked before stays unticked after a rescan,
					// and its bytes come off totalCache.
					if (actualSelectionMap.containsKey(extCache.pname) && !actualSelectionMap.get(extCache.pname)) {
						totalCache -= extCache.codeSize;
						extCache.selected = false;
					}
					extApps.add(extCache);
				}
			}
		}
	}
	
	/**
	 * Keeps the allApps entries whose codeSize is nonzero; a null allApps gives an empty list.
	 */
	private ArrayList<PInfo> remove0CacheApps() {
		ArrayList<PInfo> nonzeroapps = new ArrayList<PInfo>();
		PInfo iapp;
		if (allApps != null) {
			for (int i = 0; i < allApps.size(); i++) {
				iapp = allApps.get(i);
				if (iapp.codeSize != 0) {
					nonzeroapps.add(iapp);
				}
			}
		}
		return nonzeroapps;
	}
	
    /**
     * Each bound is 48 dp in pixels for its density bucket, for example 48 × 1.5 = 72 at high
     * density. Densities not listed here fall back to 72. The API checks guard the use of the
     * XHIGH and XXHIGH constants.
     */
    public static void SetIconSizeBasedOnDPI(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        final int apiLevel = Build.VERSION.SDK_INT;
        if (density == DisplayMetrics.DENSITY_LOW) {
            iconMaxWidth = 36;
            iconMaxHeight = 36;
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            iconMaxWidth = 48;
            iconMaxHeight = 48;
        } else if (density == DisplayMetrics.DENSITY_HIGH) {
            iconMaxWidth = 72;
            iconMaxHeight = 72;
        } else if ((apiLevel >= 9) && (density == DisplayMetrics.DENSITY_XHIGH)) {
            iconMaxWidth = 96;
            iconMaxHeight = 96;
        } else if ((apiLevel >= 16) && (density == DisplayMetrics.DENSITY_XXHIGH)) {
            iconMaxWidth = 144;
            iconMaxHeight = 144;
        } else {
        	iconMaxWidth = 72;
            iconMaxHeight = 72;
        }
    }	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.clear_cache, menu);
	}
	
	/**
	 * Refresh collapses an open search and rescans by calling onResume. Select all/none switches
	 * between the two actions and empties actualSelectionMap either way, so the next scan does not
	 * carry these choices over.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				((HomeActivity) getActivity()).onBackPressed();
				return true;
			case R.id.action_refresh:
				refreshing = true;
				if (searchActive) {
					searchView.onActionViewCollapsed();
				}
				onResume();
				break;
			case R.id.action_select_all_none:
				if (actionSelectAll) {
					itemsAdapter.selectAll();
					actionSelectAll = false;
				} else {
					itemsAdapter.deSelectAll();
					actionSelectAll = true;
				}
				actualSelectionMap = new HashMap<String, Boolean> ();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Animates the displayed number from its current value to the new MB value, treating the "-"
	 * placeholder as 0. The duration is |difference|/2 + 100 ms with integer division, so going
	 * from 0 to 500 takes 350 ms. Before API 11 the text is set directly.
	 */
	@SuppressLint("NewApi")
	public void updateClearCacheValue() {
		final TextView value = (TextView) getActivity().findViewById(R.id.clearCacheValue);
		final TextView valueUnit = (TextView) getActivity().findViewById(R.id.cacheValueUnit);
		final int new_value = Integer.parseInt(Dashboard.convert2BetterUnit(totalCache, "MB"));
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			int initVal, finalVal;
			if (value.getText().toString().equalsIgnoreCase("-")) {
				initVal = 0;
			} else {
				initVal = Integer.parseInt(value.getText().toString());
			}
			finalVal = new_value;
			android.animation.ValueAnimator counter = android.animation.ValueAnimator.ofInt(initVal, finalVal);
			counter.setDuration((Math.abs((finalVal-initVal)/2)) + 100);
			counter.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(android.animation.ValueAnimator animation) {
					value.setText(animation.getAnimatedValue().toString());
				}	
			});
			counter.start();
		} else {
			value.setText(new_value + "");
		}
	}
	
	/**
	 * Deletes depth first and ignores every failure. A directory that cannot be listed gives null
	 * from listFiles, and the exception that follows ends that branch with the directory left in
	 * place.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		try {
		    if (fileOrDirectory.isDirectory()) {
		        for (File child : fileOrDirectory.listFiles()) {
		            deleteRecursive(child);
		        }
		    }
		    fileOrDirectory.delete();
		} catch(Exception e) { }
	}
	
	/**
	 * Asks whether to clear one app's cache. The row index is passed along so the task can read
	 * the app name for its progress text. From API 14 the two button views swap roles, so Yes is
	 * the view with id btnNegative.
	 */
	public void deleteAppCacheDialog(final PInfo info, final int position) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
		TextView text = (TextView) dialog.findViewById(R.id.dialogInfo);
		Button dialogButtonYes, dialogButtonNo;
		if (Build.VERSION.SDK_INT >= 14) {
			dialogButtonYes = (Button) dialog.findViewById(R.id.btnNegative);
			dialogButtonNo = (Button) dialog.findViewById(R.id.btnPositive);
		} else {
			dialogButtonYes = (Button) dialog.findViewById(R.id.btnPositive);
			dialogButtonNo = (Button) dialog.findViewById(R.id.btnNegative);
		}
		dialogButtonYes.setText(R.string.yes);
		dialogButtonNo.setText(R.string.no);
		title.setText(info.appname);
		text.setText(R.string.clear_cache_dialog_warning);
		dialogButtonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= 11) {
					new deleteSelectedCaches().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.pname, position + "");
				} else {
					new deleteSelectedCaches().execute(info.pname, position + "");
				}
				dialog.cancel();
			}
		});
		dialogButtonNo.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(final View view) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Opens the other package's context so it can reach that app's external cache directory, then
	 * deletes it. getExternalCacheDir gives null when shared storage is not available, and then
	 * nothing is deleted.
	 */
	public static void deleteAppCache(String packageToClear, Context mContext) {
		Context otherContext;
		try {
			otherContext = mContext.createPackageContext(packageToClear, Context.CONTEXT_IGNORE_SECURITY);
			File file = otherContext.getExternalCacheDir();
			if (file != null) {
				deleteRecursive(file);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on the fragment's thread, so the scan thread and the task use it to reach the views.
	 * Code 3 means the scan is done, 4 that freeStorage finished, 5 that no apps were found, 9 is
	 * scanning status and 10 is clearing status.
	 */
	Handler messageHandler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
	            case 2: try {
			        			customLoader.setVisibility(View.GONE);
			        		} catch (Exception e) { }
		        			((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
		        			break;
	            case 3: try {
	            			// The System Cache row is added whenever there is any external row or
	            			// any internal cache, so in a non-empty list it is always at index 0,
	            			// the row the adapter treats as expandable. Its size is totalIntCache,
	            			// and its children are the apps list.
	            			if (!(extApps.size() == 0 && totalIntCache == 0)) {
		            			PInfo systemCache = new PInfo();
		            			systemCache.icon = getResources().getDrawable(R.drawable.system_cache);
		            			systemCache.appname = "System Cache";
		            			systemCache.pname = "systemcache";
		            			systemCache.codeSize = totalIntCache;
		            			// On API 23 and above the row is unticked and its bytes come off
		            			// the total; earlier versions apply the choice the user stored.
		            			if (marshmallowAndAbove) {
		            				systemCache.selected = false;
		            				totalCache -= totalIntCache;
		            			} else {
		            				if (actualSelectionMap.containsKey(systemCache.pname) && (!actualSelectionMap.get(systemCache.pname))) {
										totalCache -= systemCache.codeSize;
										systemCache.selected = false;
		            				} else {
		            					systemCache.selected = true;
		            				}
		            			}
		            			// Prepending through a new list puts the System Cache row at index
		            			// 0, ahead of the sorted external rows.
		            			ArrayList<PInfo> tempList = new ArrayList<PInfo>();
		            			tempList.add(systemCache);
		            			tempList.addAll(extApps);
		            			extApps = new ArrayList<PInfo>(tempList);
		            			tempList.clear();
	            			}
			        		if (appNewInstance) {
			        			try {
			        				customLoader.setVisibility(View.GONE);
			        			} catch (Exception e) { }
			        			if (fromPreference) { fromPreference = false; }
						    	appNewInstance = false;
						    	((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
					    	} else {
					    		if (refreshing) {
					    			((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
					    			refreshing = false;
				        		} else {
				        			((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
				        		}
					    	}
	            		    itemsAdapter.itemsChanged(extApps, apps);
	        		        updateClearCacheValue();
	        		    } catch (Exception e) { }
	        		    break;
	            // The freeStorage broadcast arrived, so the success screen opens.
	            case 4: {
	            		((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
	            		Intent intent = new Intent(getActivity(), Successful.class);
	    				intent.putExtra("text", "Cache Cleared");
	    				startActivity(intent);
				    	break;
	            		}
	            case 5: try {
            				updateClearCacheValue();
			    			if (appNewInstance) {
			    				try {
			    					customLoader.setVisibility(View.GONE);
			    				} catch (Exception e) { }
					    		if (fromPreference) { fromPreference = false; }
							    appNewInstance = false;
							    ((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
							} else {
							    if (refreshing) {
							    	((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
							    	refreshing = false;
							    } else {
							    	((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
							    }
							}
            			} catch (Exception e) { }
            		    break;
	            case 9: try {
							statusTitle.setText("Scanning: ");
	            			status.setText(msg.obj.toString());
	            			updateClearCacheValue();
	            		} catch (Exception e) { }
	            		break;
	            case 10: try {
	            			statusTitle.setText("Clearing: ");
	            			status.setText(msg.obj.toString());
	            		} catch (Exception e) { }
	            		break;
	        }
	    }
	};
	
	/**
	 * Only posts a message, so worker threads can call it; clearing true gives code 10, which sets
	 * the "Clearing: " title, and false gives code 9.
	 */
	public void updateStatus(String text, boolean clearing) {
		Message msg = new Message();
		if (clearing) {
			msg.what = 10;
		} else {
			msg.what = 9;
		}
		msg.obj = text;
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Clears caches off the UI thread. A single argument clears every ticked row and returns 0,
	 * which leads to the success screen. A package name plus a row index clears that one app and
	 * returns 1, which leads to a rescan.
	 */
	class deleteSelectedCaches extends AsyncTask<String, String, Integer> {
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			clearingCache = true;
			((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
	    }
	
	    @Override
	    protected Integer doInBackground(String... params) {
	    	if (params[0] == "") {
		    	try {
		    		// Row 0 is the System Cache row. It is cleared with refresh false, so the
		    		// broadcast that comes back is BROADCAST_NOACTION and only onPostExecute opens
		    		// the success screen.
		    		PInfo app = itemsAdapter.getGroup(0);
		    		if (app.selected) {
				    	publishProgress(app.appname, "0");
				    	clearCacheAllApps(false);
		    		}
		    		// Every other ticked row is an external cache, and that app's external cache
		    		// directory is deleted.
		    		for (int i = 1; i < itemsAdapter.getGroupCount(); i++) {
			    		app = itemsAdapter.getGroup(i);
			    		if (app.selected) { 
					    	publishProgress(app.appname, i + "");
					    	deleteAppCache(app.pname, getActivity());
			    		}
			    	}
		    	} catch (Exception e) {}
	    		// Emptying the stored choices lets the next scan start with every row ticked.
	    		actualSelectionMap = new HashMap<String, Boolean> ();
		    	return 0;
	    	} else {
	    		try {
	    			PInfo app = itemsAdapter.getGroup(Integer.parseInt(params[1]));
	    			if (params[1] == "0") {
	    				publishProgress("System", "0");
	    				clearCacheAllApps(false);
	    			} else {
	    				publishProgress(app.appname, params[1]);
	    				deleteAppCache(params[0], getActivity());
	    			}
	    		} catch (Exception e) {}
		    	return 1;
	    	}
	    }
	    
	    /**
	     * Runs on the UI thread and shows "<name> cache" as the clearing status.
	     */
	    @Override
	    protected void onProgressUpdate(String... str) {
	    	super.onProgressUpdate(str);
	    	updateStatus(str[0]  + " cache", true);
	    }
	    
	    /**
	     * Result 1, the single-row clear, rescans by calling onResume; result 0 opens the success
	     * screen. clearingCache is reset last, so the Clean button works again even if the try
	     * block threw.
	     */
	    @Override
	    protected void onPostExecute(Integer result) {
	    	try {
	    		((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
	    		updateStatus("Done!", true);
	    		if (result == 1) {
	        		onResume();
	    		} else {
	        		Intent intent = new Intent(getActivity(),Successful.class);
	    			intent.putExtra("text", "Cache Cleared");
	    			startActivity(intent); 			
	    		}
	    	} catch (Exception e) {}
	    	clearingCache = false;
	    }
	}
	
	private class RefreshListener extends BroadcastReceiver {
        /**
         * Any broadcast with BROADCAST_ACTION turns into message 4 on the handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	messageHandler.sendEmptyMessage(4);
        }
	}
	
	/**
	 * Name order, A to Z, ignoring case.
	 */
	class AppSortByNameAsc implements Comparator<PInfo> {
	    
	    public int compare(PInfo p1, PInfo p2) {
	        return p1.appname.compareToIgnoreCase(p2.appname);
	    }
	}
	
	class AppSortByNameDesc implements Comparator<PInfo> {
	    
	    public int compare(PInfo p1, PInfo p2) {
	        return p2.appname.compareToIgnoreCase(p1.appname);
	    }
	}
	
    /**
     * Smallest cache first, ordered by the difference of the codeSize values. A null entry counts
     * as size 0.
     */
    class AppSortBySizeAsc implements Comparator<PInfo> {
		public int compare(PInfo p1, PInfo p2) {
			if (p1 == null && p2 == null) {
	    		return 0;
	    	} else if (p1 == null) { // p1 considered smaller
	    		return (int)(0-p2.codeSize);
	    	} else if (p2 == null) { // p2 considered smaller, so return something larger
	    		return (int)(p1.codeSize-0);
	    	} else {
	    		return (int)(p1.codeSize-p2.codeSize);
	    	}
		}
    }
    
    /**
     * Largest cache first; the default order, since index 3 is the saved default.
     */
    class AppSortBySizeDesc implements Comparator<PInfo> {
	    
	    public int compare(PInfo p1, PInfo p2) {
	    	if (p1 == null && p2 == null) {
	    		return 0;
	    	} else if (p1 == null) { // p1 considered smaller
	    		return (int)(p2.codeSize-0);
	    	} else if (p2 == null) { // p2 considered smaller, so return something larger
	    		return (int)(0-p1.codeSize);
	    	} else {
	    		return (int)(p2.codeSize-p1.codeSize);
	    	}
	    }
	}
	
	/**
	 * Oldest first, by the APK file's last-modified time.
	 */
	class AppSortByDateAsc implements Comparator<PInfo> {
	    
	    public int compare(PInfo p1, PInfo p2) {
	    	Date d1 = new Date(p1.installDate);
	    	Date d2 = new Date(p2.installDate);
	        return d1.compareTo(d2);
	    }
	}
	
	class AppSortByDateDesc implements Comparator<PInfo> {
	    
	    public int compare(PInfo p1, PInfo p2) {
	    	Date d1 = new Date(p1.installDate);
	    	Date d2 = new Date(p2.installDate);
	        return d2.compareTo(d1);
	    }
	}
	
	/**
	 * Holds copies of two lists. items are the groups: the System Cache row at index 0, then the
	 * external rows. childItem holds the internal rows and appears only under group 0.
	 */
	public class ItemsExpandableAdapter extends BaseExpandableListAdapter {
		
	    private Activity context;
	    ArrayList<PInfo> items,childItem;
	   
	    public ItemsExpandableAdapter(Activity context, ArrayList<PInfo> itemsList1, ArrayList<PInfo> itemsList2) {
	        this.context = context;
	        items = new ArrayList<PInfo>(itemsList1);
	        childItem = new ArrayList<PInfo>(itemsList2);
	    }
	   
	    @Override
		public int getGroupCount() {
	        return items.size();
	    }
	 
	    @Override
		public int getChildrenCount(int groupPosition) {
	        if (groupPosition == 0) {
	        	return childItem.size();
	        } else {
	        	return 0;
	        }
	    }
	 
	    @Override
		public PInfo getGroup(int groupPosition) {
	        return items.get(groupPosition);
	    }
	 
	    @Override
		public PInfo getChild(int groupPosition, int childPosition) {
	    	if (groupPosition == 0) {
	    		return childItem.get(childPosition);
	    	} else { return null; }
	    }
	 
	    @Override
		public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    @Override
		public long getChildId(int groupPosition, int childPosition) {
	        return items.size() * groupPosition + childPosition;
	    }
	 
	    @Override
		public boolean hasStableIds() {
	        return true;
	    }
	 
	    /**
	     * Recycled views are reused for every row, so the row-0 branch and the other-row branch
	     * each set visibility, alpha and padding again. Row 0 shows the system-cache layout with
	     * its expand arrow and a 3 dp top padding; other rows show the app layout.
	     */
	    @SuppressLint("NewApi")
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View group, final ViewGroup parent) {
	    	if (group == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				group = inflater.inflate(R.layout.list_single_multiple, null);
	        }
	    	if (groupPosition < items.size()) {
	    		RelativeLayout appInfo = (RelativeLayout) group.findViewById(R.id.appInfo);
	    		RelativeLayout systemCache = (RelativeLayout) group.findViewById(R.id.systemCacheInfo); 
		    	final PInfo item = items.get(groupPosition);
	        	ImageView icon = (ImageView) group.findViewById(R.id.icon);
	        	if (groupPosition == 0) {
	        		appInfo.setVisibility(View.GONE);
	        		systemCache.setVisibility(View.VISIBLE);
	        		TextView appname = (TextView) group.findViewById(R.id.systemCache);
	        		appname.setText(item.appname);
	        		if (marshmallowAndAbove) {
	        			TextView statusText = (TextView) group.findViewById(R.id.systemCacheStatus);
	        			group.setAlpha(0.7f);
	        			statusText.setText("(Clear Manually: Internal Cache)");
	        		}
	        		final float scale = getResources().getDisplayMetrics().density;
	        		// Converts 3 dp to pixels, rounding half up: at density 2.0 this gives 3 × 2 +
	        		// 0.5 = 6.5, which truncates to 6 px.
	        		int pixels = (int) (3 * scale + 0.5f);
	        		group.setPadding(0, pixels, 0, 0);
	        		ImageView imgExpandCollapse = (ImageView) group.findViewById(R.id.imgExpandCollapse);
	        		if (imgExpandCollapse != null) {
	        	        if (isExpanded) {
	        	            imgExpandCollapse.setImageResource(R.drawable.expanded);
	        	        } else {
	        	            imgExpandCollapse.setImageResource(R.drawable.unexpanded);
	        	        }
	        	    }
	        	} else {
	        		appInfo.setVisibility(View.VISIBLE);
	        		systemCache.setVisibility(View.GONE);
	        		if (marshmallowAndAbove) {
	        			group.setAlpha(1f);
	        		}
	        		group.setPadding(0, 0, 0, 0);
	        	}
	        	icon.setImageDrawable(item.icon);
		    	final TextView appname = (TextView) group.findViewById(R.id.appName);
		        appname.setText(item.appname);
		        TextView version = (TextView) group.findViewById(R.id.version);
		        if (item.versionName != null) {
		        	// A version name longer than 13 characters is cut to its first 10 characters
		        	// plus "...", so "1.2.3.4567890-beta" shows as "1.2.3.4567...".
		        	if (item.versionName.length() > 13) {
		        		version.setText("Ver: " + item.versionName.substring(0, 10) + "...");
		        	} else {
		        		version.setText("Ver: " + item.versionName);
		        	}
		        } else {
		        	version.setText("Ver: " + "unknown");
		        }
		        TextView date = (TextView) group.findViewById(R.id.date);
		        Date d = new Date(item.installDate);
		        date.setText(DateFormat.getDateFormat(context).format(d));
		        TextView size = (TextView) group.findViewById(R.id.size);
		        size.setText(sizeToStr(item.codeSize));
		        final CheckBox checkBox = (CheckBox) group.findViewById(R.id.multipleOption);
	        	checkBox.setChecked(item.selected);
	        	// The listener is set again on every bind so that it holds the position now shown.
	        	// Ticking or unticking a row stores the choice and adds or removes its size:
	        	// unticking a 1 MB row when the total is 5 MB leaves 4 MB. On API 23 and above,
	        	// row 0 opens the storage warning and stays unticked.
	        	checkBox.setOnClickListener(new View.OnClickListener() {
	        		 public void onClick(View v) {
							if (groupPosition == 0 && marshmallowAndAbove) {
								showWarningSystemStorage();
								checkBox.setChecked(false);
							} else {
			        			items.get(groupPosition).selected = checkBox.isChecked();
			        			actualSelectionMap.put(items.get(groupPosition).pname, items.get(groupPosition).selected);
			        			if (checkBox.isChecked()) {
			        				totalCache += items.get(groupPosition).codeSize;
			        			} else {
			        				totalCache -= items.get(groupPosition).codeSize;
			        			}
				        		updateClearCacheValue();
							}
		        	 }
	        	});
	    	}
	        return group;
	    }
	 
	    /**
	     * Internal-cache rows under group 0 show only the icon, the name and the size.
	     */
	    @Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View child, ViewGroup parent) {
	        if (child == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	            child = inflater.inflate(R.layout.list_single_child, null);
	        }
	        if (childPosition < childItem.size()) {
	        	final PInfo item = childItem.get(childPosition);
		        ImageView icon = (ImageView) child.findViewById(R.id.icon);
		        icon.setImageDrawable(item.icon);
		    	final TextView appname = (TextView) child.findViewById(R.id.appName);
		        appname.setText(item.appname);
		        TextView size = (TextView) child.findViewById(R.id.size);
		        size.setText(sizeToStr(item.codeSize));
	        }
	        return child;
	    }
	    
	    /**
	     * Replaces both lists with new copies and redraws the list.
	     */
	    public void itemsChanged(ArrayList<PInfo> itemsList1, ArrayList<PInfo> itemsList2) {
	    	items = new ArrayList<PInfo>(itemsList1);
	 	    childItem = new ArrayList<PInfo>(itemsList2);
	 	    this.notifyDataSetChanged();
	    }
	 
	    @Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	    
	    /**
	     * On API 23+ row 0 stays unchecked and is left out of the total, matching message 3. An
	     * empty list, before a scan ends or with no caches, has nothing to select.
	     */
	    public void selectAll() {
	    	if (items.isEmpty()) {
	    		return;
	    	}
	    	totalCache = 0;
	    	if (marshmallowAndAbove) {
	    		items.get(0).selected = false;
	    	} else {
	    		items.get(0).selected = true;
	    		totalCache += items.get(0).codeSize;
	    	}
	    	// Rows from index 1 on are external caches, and every one of them is ticked and added
	    	// to the total.
	    	for (int i = 1; i < items.size(); i++) {
	    		items.get(i).selected = true;
	    		totalCache += items.get(i).codeSize;
	    	}
	    	notifyDataSetChanged();
	    	updateClearCacheValue();
	    }
	    
	    /**
	     * Unticks every row including row 0, so the total drops to zero.
	     */
	    public void deSelectAll() {
			for (int i = 0; i < items.size(); i++) {
	    		items.get(i).selected = false;
	    	}
	    	totalCache = 0;
	    	notifyDataSetChanged();
	    	updateClearCacheValue();
	    }
	    
	    /**
	     * Changes only the adapter's own copy; the fragment's lists stay as they are.
	     */
	    public void clear() {
	        items.clear();
	        this.notifyDataSetChanged();
	    }
	    
	    public void addAll(ArrayList<PInfo> itemsList) {
	        items.addAll(itemsList);
	        this.notifyDataSetChanged();
	    }
	}
}
