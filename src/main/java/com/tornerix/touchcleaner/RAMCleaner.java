/*
 * Lists running apps that have a launch intent, with the memory each one uses, lets the user pick
 * rows, and stops the picked packages through ActivityManager.killBackgroundProcesses. Each
 * onResume starts a task that fills the used/total memory label and a background thread that does
 * the scan. The scan collects pids, reads each one's PSS, drops whitelisted packages, merges
 * processes by package and sorts the result, then posts message 1 so the main thread swaps the
 * adapter list and animates the freeable total. Two static whitelists are shared with the static
 * helpers and stored in default SharedPreferences. initiateIgnoreList must fill them before any
 * check runs, and onDestroy and cleanRAMCompletely empty them again.
 */
package com.tornerix.touchcleaner;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi") 
public class RAMCleaner extends Fragment {
	/**
	 * initiateIgnoreList adds this to whitelistApps, so neither the scan nor cleanRAMCompletely
	 * lists or kills this app's own package.
	 */
	public static final String MY_PKG_NAME = "com.tornerix.touchcleaner";
	
	/**
	 * Preference keys. The first holds comma-joined package names, the second holds "pkg,1|pkg,0"
	 * pairs written by saveWhitelistSystemApps.
	 */
	public static final String WHITE_LIST_APPS = "WHITE_LIST_APPS";
	public static final String WHITE_LIST_SYSTEM_APPS = "WHITE_LIST_SYSTEM_APPS";
	
	/**
	 * Names are stored lowercased by addToIgnoreList. The list is static, so instances and static
	 * callers share it until onDestroy or cleanRAMCompletely replaces it.
	 */
	public static ArrayList whitelistApps = new ArrayList();		// whitelist of installed apps: apps in here won't be cleared
	/**
	 * In checkInIgnoreListSystem a true value, or no entry at all, makes a system package skipped
	 * by the scan. Only an entry set to false, which removeFromIgnoreListSystem writes, lets it be
	 * listed.
	 */
	public static HashMap whitelistSystemApps = new HashMap();	// whitelist of system apps: apps in here will be cleared only if corresponding value is true (key is package name)
			
	public ListView appList;
	
	/**
	 * Holds the rows on screen. The scan thread replaces it with a sorted copy of tempApps, and
	 * the context menu, the kill task and select all/none all index into it.
	 */
	public ArrayList apps = new ArrayList();
	/**
	 * Rows built by the scan thread before they are swapped into apps. They are reset at the start
	 * and at the end of each scan.
	 */
	public ArrayList tempApps = new ArrayList();
	/**
	 * The list shown before the latest scan. getView takes each package's selected flag from here
	 * once, so the user's choices carry over a rescan.
	 */
	public ArrayList lastApps = new ArrayList();
	/**
	 * Mirrors the package names in tempApps, so a repeat package can be found with contains before
	 * searching tempApps for the row to merge into.
	 */
	public ArrayList tempAppsPkgList = new ArrayList();
	
	public ItemsAdapter itemsAdapter;
	/**
	 * True from onCreateView until the first scan result arrives. It decides whether onResume
	 * shows the full-screen loader or the toolbar progress bar, and which one the handler hides.
	 */
	public boolean newInstance = false;
	/**
	 * Set by the refresh menu item, so extra taps start no more scans. The handler clears it when
	 * a later scan finishes.
	 */
	public boolean refreshing = false;
	
	LinearLayout customLoader;
	SharedPreferences prefs;
	String[] contextMenuItems = null;
	/**
	 * Total device memory in bytes. It stays 0 until updateMemoryBar fills it once, and is then
	 * reused.
	 */
	long totalRAM = 0;
	/**
	 * Sum in kilobytes of the ram of selected rows. Each scan rebuilds it, and row toggles, select
	 * all/none and whitelisting adjust it before updateFreeRAM shows it.
	 */
	long totalFreeableRAM = 0;
	/**
	 * When false, the next select all/none press clears every row. When true, it selects every
	 * row. Each press flips it.
	 */
	private boolean actionSelectAll = false;

	private long processStartTime = 0;
	
	
	/**
	 * One row per package. ram is the PSS in kilobytes summed over that package's processes, and
	 * pid is the first pid seen. selected starts true, so new rows count toward the freeable
	 * total.
	 */
	public class RAMInfo {
		public String appname = "";
		public String pname = "";
		public boolean selected = true;
		public long ram = 0;
		public int importance = 0;
		public int pid = -1;
		public boolean isSystemApp = false;
		public Drawable icon;
	}
	
	/**
	 * Puts rows with more ram first. It is used on each scan result before display.
	 */
	static class AppSortBySizeDesc implements Comparator<RAMInfo> {
		@Override
		public int compare(RAMInfo o1, RAMInfo o2) {
			return (int) (o2.ram - o1.ram);
		}
	}

	/**
	 * on Create
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((HomeActivity) getActivity()).updateCurrItem(2);
		
		//add back button on action bar
		Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    	mToolbar.setNavigationIcon(R.drawable.ic_action_back);
    	mToolbar.setNavigationOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			((HomeActivity) getActivity()).onBackPressed();
    		}
    	});
    	
		// The array order matters: onCreateContextMenu gives item i the id i, and
		// onContextItemSelected switches on those ids 0 to 5.
		View rootView = inflater.inflate(R.layout.ram_cleaner, null);
		contextMenuItems = this.getResources().getStringArray(R.array.ram_context_menu_items);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		appList = (ListView) rootView.findViewById(R.id.appList);
		appList.setEmptyView(rootView.findViewById(R.id.no_apps));
		appList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The new state is the opposite of what the box shows now. It is stored in the row
				// before the box flips, then both labels are recoloured and the total is moved.
				// For example, unchecking a 40000 kB row lowers totalFreeableRAM by 40000.
				CheckBox multipleOption = (CheckBox) view.findViewById(R.id.multipleOption);
				TextView appname = (TextView) view.findViewById(R.id.appName);
				TextView ram = (TextView) view.findViewById(R.id.ram);
				// The row is taken from the adapter, which holds the list on screen while a
				// rescan prepares the next one.
				
				itemsAdapter.getItem(position).selected = !multipleOption.isChecked();
				multipleOption.setChecked(!multipleOption.isChecked());
				
				if (itemsAdapter.getItem(position).selected) {
					appname.setTextColor(getResources().getColor(R.color.ram_appName));
					ram.setTextColor(getResources().getColor(R.color.ram_size));
					
					totalFreeableRAM += itemsAdapter.getItem(position).ram;
				}
				else {
					appname.setTextColor(getResources().getColor(R.color.ram_disabled));
					ram.setTextColor(getResources().getColor(R.color.ram_disabled));
					
					totalFreeableRAM -= itemsAdapter.getItem(position).ram;
				}
				
				updateFreeRAM();
			}
		});
		
		// The list starts empty. The adapter shows it, with the no_apps empty view, until the
		// first scan result arrives through itemsChanged.
		apps = new ArrayList();
		itemsAdapter = new ItemsAdapter(getActivity(), R.layout.ram_list_single, apps);
		appList.setAdapter(itemsAdapter);
		
		// Both whitelists must be loaded before the scan in onResume calls the check methods.
		initiateIgnoreList(getActivity());
		
		customLoader = (LinearLayout) rootView.findViewById(R.id.customLoader);
		
		Button clean = (Button) rootView.findViewById(R.id.cleanRAM);
		clean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// From API 11 on, the task runs on the thread pool rather than the default serial
				// executor, so it does not wait behind the memory bar task.
				if (Build.VERSION.SDK_INT >= 11) {
					new killSelectedAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
				else {
					new killSelectedAppsTask().execute("");
				}
				
			}
		});
		
		// Makes the first onResume show the full-screen loader instead of the toolbar progress
		// bar.
		newInstance = true;
		registerForContextMenu(appList);

		//this fragment has its own options menu
		setHasOptionsMenu(true);
		
		//update the last notification time
		AutoNotificationReceiver.updateLastNotificationTime(12, getActivity());
		
		return rootView;
	}

	/**
	 * On Resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The first load uses the full-screen loader. Later rescans, after a refresh, a kill or a
		// return to the screen, use the toolbar bar. The handler hides whichever one was shown.
		if(newInstance) {
			customLoader.setVisibility(View.VISIBLE);
		} else {
			((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
		}
		
		// Without a live activity no scan starts, and the indicator shown above stays until a
		// later scan finishes.
		if (getActivity() != null && !getActivity().isFinishing()) {
			final Activity activity = getActivity();
			
			if (Build.VERSION.SDK_INT >= 11) {
				new updateMemoryBarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			else {
				new updateMemoryBarTask().execute("");
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The scan works only on the temp lists and the freeable total. apps stays
						// on screen until the swap at the end.
						tempApps = new ArrayList();
						totalFreeableRAM = 0;
						tempAppsPkgList = new ArrayList();
						
						ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
						// Both maps are keyed by pid. A pid reported for several services is
						// stored once and measured once, and iteration runs in ascending pid
						// order.
						Map<Integer, String> pidMap = new TreeMap<Integer, String>();
						Map<Integer, Integer> importanceMap = new TreeMap<Integer, Integer>();
						
					    // Before API 21, the running processes give process names and importance.
					    // From 21 on, the running services are used instead, with a fixed
					    // background importance. In both cases only packages with a launch intent
					    // are kept.
					    if (Build.VERSION.SDK_INT < 21) {
					    	for (RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {	
					    		String pkgName = getPackageName(runningAppProcessInfo.processName);
						        Intent launchable = getActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
						        if (launchable != null) {
						        	pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
						        	importanceMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.importance);
						        }
					    	}
					    }
					    else {
					    	  for (RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
					    		  String pkgName = getPackageName(service.service.getPackageName());
							       Intent launchable = getActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
							       if (launchable != null) {
							    	   pidMap.put(service.pid, service.service.getPackageName());
							    	   importanceMap.put(service.pid, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
							       }
							   }
					    }
				        
				        Iterator<Integer> iter = pidMap.keySet().iterator();
				        while (iter.hasNext()){
	
				        	// getProcessMemoryInfo takes an array. Passing one pid per call ties
				        	// each result to pidArray[0].
				        	final int[] pidArray = new int[1];
						    pidArray[0] = iter.next();

							for (Debug.MemoryInfo memoryInfo : activityManager.getProcessMemoryInfo(pidArray)) {
								// Strips any ":suffix", so "com.x:remote" counts toward "com.x".
								String pkgName = getPackageName(pidMap.get(pidArray[0]));
								PackageManager packageManager = activity.getPackageManager();
								ApplicationInfo ai = new ApplicationInfo();
								PackageInfo pi = new PackageInfo();
								try {         
									ai = packageManager.getApplicationInfo(pkgName, 0);
									pi = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
								} catch (Exception e) {}
	
								if (ai != null && pi != null) {
									boolean isSystemPackage = isThisASystemPackage(getActivity(), pi);
									boolean alreadyExistsInWhitelist = checkInIgnoreList(pkgName);
									boolean alreadyExistsInWhitelistSystem = false;
									if (isSystemPackage) {
										alreadyExistsInWhitelistSystem = checkInIgnoreListSystem(pkgName);
									}
									
									// Whitelisted packages are left off the list. For a system
									// package this writes an entry set to true and saves
									// preferences, so a system package without an entry gets one.
									if (alreadyExistsInWhitelist || alreadyExistsInWhitelistSystem) {
										if (isSystemPackage) {
											// keep it marked as ignored in the system whitelist
											addToIgnoreListSystem(pkgName);
										}
									}
									else {
										final String applname = (String) packageManager.getApplicationLabel(ai);
										if (applname != null) {
											RAMInfo ri = new RAMInfo();
											ri.pname = pkgName;
											ri.appname = applname;
											ri.pid = pidArray[0];
											ri.icon = ai.loadIcon(packageManager);
											ri.importance = importanceMap.get(pidArray[0]);
											ri.ram = memoryInfo.getTotalPss();
											ri.isSystemApp = isSystemPackage;
											// Rows with zero PSS are skipped. A package seen again
											// adds its PSS to the existing row. For example, pid
											// 100 "com.x" at 30000 kB and pid 200 "com.x:svc" at
											// 5000 kB give one 35000 kB row.
											if (ri.ram != 0) {
												//check if already there and add
												if (tempAppsPkgList.contains(pkgName)) {
													for (int k = 0; k < tempApps.size(); k++) {
														if (((RAMInfo) tempApps.get(k)).pname.compareTo(pkgName) == 0) {
															((RAMInfo) tempApps.get(k)).ram = ((RAMInfo) tempApps.get(k)).ram + ri.ram;
															totalFreeableRAM += ri.ram;	
															break;
														}
													}
												}
												else {
													tempApps.add(ri);
													tempAppsPkgList.add(pkgName);
													totalFreeableRAM += ri.ram;
												}
											}
										}
									}
								}		
							}
				        }

						// The old list is copied before apps is replaced, so getView can still
						// find each package's previous selected flag.
						lastApps = new ArrayList(apps);
						RAMCleaner.this.apps = new ArrayList(tempApps);

						Collections.sort(RAMCleaner.this.apps, new AppSortBySizeDesc());
						RAMCleaner.this.tempApps = new ArrayList();
						RAMCleaner.this.tempAppsPkgList = new ArrayList();

						// Sends the result to the main thread, where the adapter and views may be
						// touched.
						messageHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						// A failed scan still ends: the last list stays and the loader goes.
						messageHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}	
	}
	
	/**
	 * Refreshes the list once the running apps are loaded
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Message 1 shows a finished scan. Message 2 starts a new scan through onResume.
			switch(msg.what) {
				case 1:
					try {
						// Swaps the adapter's list reference to the new apps and then animates the
						// freeable total.
						itemsAdapter.itemsChanged(apps);		
						updateFreeRAM();
						
						// Hides the loader that onResume chose. Clearing refreshing lets the
						// refresh item start another scan.
						if (newInstance) {	
							try {
								customLoader.setVisibility(View.GONE);
							} catch(Exception e) {}
							newInstance = false;
						}
						else {
							refreshing = false;
							((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
						}
					}catch(Exception e) {}
					break;
				case 2:
					onResume();
					break;
			}
		}	
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * onCreateContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {  
	     // The header shows the app name in black with its icon. The items come from
	     // contextMenuItems, with each array index used as the item id.
	     if (v.getId() == R.id.appList) {
	         AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	         
	         RAMInfo listItem = (RAMInfo) apps.get(info.position);
	         Spannable str = new SpannableString(listItem.appname);
	         str.setSpan(new ForegroundColorSpan(Color.BLACK), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	         menu.setHeaderTitle(str);
	         menu.setHeaderIcon(listItem.icon);
	         
	         for (int i = 0; i < contextMenuItems.length; i++) {
	        	 menu.add(0, i, i, contextMenuItems[i]);
	         }
	     }
	}

	/**
	 * onContextItemSelected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo currSelected = (AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		// The position indexes apps, which is the same list the adapter was last given through
		// itemsChanged.
		RAMInfo currItem = (RAMInfo) apps.get(currSelected.position);
		
		switch (itemId) {
			// Stops the package and rescans, so the row leaves the list if the kill took effect.
			case 0: // Force close
				killApp(getActivity().getApplicationContext(), currItem.pname);
				onResume();
				break;
			case 1: // Open app
				ClearAppsCache.openApp(getActivity(), currItem.pname);
				break;
			case 2:	// App Details
				ClearAppsCache.openDetails(getActivity(), currItem.pname);
				break;
			case 3: // Add to whitelist
				// System packages go into the map with the value true, and other packages go into
				// the list. Either way, the next scan skips them.
				if (currItem.isSystemApp) {
					addToIgnoreListSystem(currItem.pname);
				}
				else {
					addToIgnoreList(currItem.pname);
				}
				
				// A whitelisted entry leaves the list at once, and its ram, if selected, leaves the
				// freeable total.
				if (currItem.selected)
					totalFreeableRAM -= currItem.ram;
				// The row is removed right away instead of waiting for a rescan.
				apps.remove(currSelected.position);
				itemsAdapter.itemsChanged(apps);
				updateFreeRAM();
				break;
			case 4: // Uninstall app
				uninstallApp(getActivity(), currItem.pname);
				break;
			case 5: // Open in Play Store
				HomeActivity.openMarketApp(getActivity(), currItem.pname);
				break;
		}

		return true;
	}
	
	/**
	 * Takes kilobytes and turns them into bytes first. For example, 500 gives 512000 B, shown as
	 * "500 KB", and 2048 gives 2097152 B, shown as "2 MB".
	 */
	public static String sizeToStr(long size) {
		size *= 1024;
		DecimalFormat dform = new DecimalFormat("#.#");
		if (size < 1024)
			return "" + size + " B";
		if (size < 1048576)
			return dform.format(size/1024.0) + " KB";
		else
			return dform.format(size/1048576.0) + " MB";
	}
	
	/**
	 * isThisASystemPackage
	 * @param context
	 * @param pkg
	 * @return true for home apps and for packages signed like the platform
	 */
	static boolean isThisASystemPackage(Context context, PackageInfo pkg) {
	    // A package with a HOME-category main activity counts as system. Otherwise its first
	    // signature is compared with the first signature of the "android" package, which needs
	    // signature data in pkg. If the "android" package is not found, the result is false.
	    try {
	        PackageManager pm = context.getPackageManager();
	        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
	        launchIntent.addCategory(Intent.CATEGORY_HOME);
	        launchIntent.setPackage(pkg.packageName);

	        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(launchIntent, 0);
	        if(resolveInfo == null || resolveInfo.size() <= 0) {
	            PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
	            
	            return (pkg != null && pkg.signatures != null && sys.signatures[0].equals(pkg.signatures[0]));
	        } else {
	        	return true;
	        }
	    } catch (NameNotFoundException e) {}
	    
	    return false;
	}
	

	
	/**
	 * Update Memory Bar Task
	 */
	private class updateMemoryBarTask extends AsyncTask<String, Void, Long> {

		@Override
		protected Long doInBackground(String... params) {
			// Runs off the main thread. It returns available memory in bytes and fills totalRAM on
			// the first call.
			return updateMemoryBar();
		}

        @Override
        protected void onPostExecute(Long availMem) {   
		    try {
		    	// The label shows used/total, where used is totalRAM minus the available bytes.
		    	// Failures, such as a detached activity, leave the label unchanged.
		    	TextView info = (TextView) RAMCleaner.this.getActivity().findViewById(R.id.ramInfo);
		    	String totalRamMB = Dashboard.convert2BetterUnit(RAMCleaner.this.totalRAM, "MB");
		    	info.setText(Dashboard.convert2BetterUnit(RAMCleaner.this.totalRAM - availMem, "MB") + "/" + totalRamMB + " MB");
		    } catch(Exception e) {/*error*/}
		}
	}
	
	
	/**
	 * kill Selected Apps Task
	 */
	class killSelectedAppsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((HomeActivity) getActivity()).setMyProgressBarVisibility(true);
        }

        @Override
        protected String doInBackground(String... url) {
        	try {
        		// Kills every row whose selected flag is set. Any exception ends the loop
        		// silently.
        		for (int i = 0; i < apps.size(); i++) {
        			if (((RAMInfo) apps.get(i)).selected) {
        				killApp(getActivity(), ((RAMInfo) apps.get(i)).pname);
        			}
        		}
        	} catch (Exception e) {/*error*/}
        	
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
          try {
          	((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
          	// Shows the success screen, then rescans through onResume so stopped apps drop out of
          	// the list.
          	Intent success = new Intent(getActivity(), Successful.class);
          	success.putExtra("text", getString(R.string.ram_cleaned));
        	startActivity(success);
        	onResume();
        	
          } catch (Exception e) {/*error*/}
        }
    }
	
	/**
	 * getTotalMemory
	 * 
	 * @return total RAM in bytes
	 */
	public static long getTotalMemory() {
	    // Parses the first line of /proc/meminfo, such as "MemTotal:  1890000 kB". Token 1 is
	    // "1890000", which times 1024 gives 1935360000 bytes. A read failure returns -1.
	    String firstLine;        
	    String[] tokens;
	    long result = -1;

	    try {
	        FileReader fileReader = new FileReader("/proc/meminfo");
	        BufferedReader reader = new BufferedReader(fileReader, 8192);
	        firstLine = reader.readLine();
	        tokens = firstLine.split("\\s+");
	        result = Integer.parseInt(tokens[1]) * 1024L; //kb to b
	        
	        reader.close();
	    }
	    catch (IOException e) {
	    	result = -1;
	    }
	    
	    return result; // Byte
	}

	/**
	 * updateMemoryBar()
	 */
	@SuppressLint("NewApi")
	private long updateMemoryBar() {
		// Stays 0 if the memory query fails.
		long availMem = 0;
		
		try {
			ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			
			activityManager.getMemoryInfo(memoryInfo);  
			availMem = memoryInfo.availMem;
			
			// Total memory is read only once. API 16+ gives it in MemoryInfo.totalMem, and older
			// versions fall back to /proc/meminfo.
			if (totalRAM == 0) {
				if (Build.VERSION.SDK_INT >= 16) {
					totalRAM = memoryInfo.totalMem;
				}
				else {
					// Use Other method to obtain total memory
					totalRAM = getTotalMemory();
				}
			}
		} catch (Exception e) {/*Error*/}
		
      	return availMem;
	}
	
	/**
	 * uninstall the selected app
	 * @param context
	 * @param packageName - app package name
	 */
	public static void uninstallApp(Context context, String packageName) {
		// Opens the system uninstall prompt for the package. The removal itself is left to the
		// user and the platform.
		Intent i = new Intent(Intent.ACTION_DELETE);
		i.setData(Uri.parse("package:"+packageName));
		context.startActivity(i);
	}
	
	/**
	 * kill the selected app
	 * @param context
	 * @param packageName - app package name
	 */
	public static void killApp(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	try {
    		// Needs the KILL_BACKGROUND_PROCESSES permission. Exceptions are swallowed, so a
    		// failed kill does not stop a caller's loop.
    		activityManager.killBackgroundProcesses(packageName);
    	} catch (Exception e) { /* Error*/ }		
	}
	
	/**
	 * Add an app to the ignore list
	 * @param packageName - app package name
	 */
	public void addToIgnoreList(String packageName) {
		// Names are compared and stored lowercased, and an existing name is not added twice. Each
		// addition rewrites the whole preference string.
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (!checkInIgnoreList(packageName)) {
			whitelistApps.add(packageName);
			saveWhitelistApps(getActivity());
		}
	}
	
	/**
	 * Add an app to the system ignore list
	 * @param packageName - app package name
	 */
	public void addToIgnoreListSystem(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		// Both branches end with the entry set to true and the map saved.
		if (!checkInIgnoreListSystemExists(packageName)) {
			whitelistSystemApps.put(packageName, true);
			saveWhitelistSystemApps(getActivity());
		}
		else {
			// exists. remove & re-add
			whitelistSystemApps.remove(packageName);
			whitelistSystemApps.put(packageName, true);
			saveWhitelistSystemApps(getActivity());
		}
	}
	
	/**
	 * Remove an app from the ignore list
	 * @param packageName - app package name
	 */
	public static void removeFromIgnoreList(Context context, String packageName) {
		// Names are lowercased to match how addToIgnoreList stores them. Nothing is saved if the
		// name is absent.
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreList(packageName)) {
			whitelistApps.remove(packageName);
			saveWhitelistApps(context);
		}
	}
	
	/**
	 * Remove an app from the system ignore list
	 * @param packageName - app package name
	 */
	public static void removeFromIgnoreListSystem(Context context, String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		// The entry is kept and set to false rather than deleted. A missing entry counts as
		// ignored in checkInIgnoreListSystem, so deleting it would keep the package hidden.
		if (checkInIgnoreListSystemExists(packageName)) {
			whitelistSystemApps.remove(packageName);
			whitelistSystemApps.put(packageName, false);
			saveWhitelistSystemApps(context);
		}
	}
	
	/**
	 * Check if the specified app is in the ignore list
	 * @param packageName - app package name
	 */
	public static boolean checkInIgnoreList(String packageName) {
		packageName = packageName.toLowerCase(Locale.getDefault());
		return whitelistApps.contains(packageName);
	}
	
	/**
	 * Check if the specified app has an entry in the system ignore list
	 * @param packageName - app package name
	 */
	public static boolean checkInIgnoreListSystemExists(String packageName) {
		// Does not lowercase the name. The callers here lowercase it before calling.
		return whitelistSystemApps.containsKey(packageName);
	}
	
	/**
	 * Check if the specified app is ignored by the system ignore list
	 * @param packageName - app package name
	 */
	public static boolean checkInIgnoreListSystem(String packageName) {
		// A system package with no entry counts as ignored, so it returns true.
		packageName = packageName.toLowerCase(Locale.getDefault());
		if (checkInIgnoreListSystemExists(packageName)) {
			return (Boolean) whitelistSystemApps.get(packageName);
		}
		else {
			return true;
		}
	}
	
	/**
	 * save whitelist to preference file
	 * @param context
	 */
	public static void saveWhitelistApps(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		// Joins names with commas, such as "a.b,c.d". initiateIgnoreList splits them on the same
		// character.
		StringBuilder ret = new StringBuilder();
		Iterator<String> iter = whitelistApps.iterator();
		while (iter.hasNext()) {
			String elem = iter.next();
			
			if (ret.length() > 0) {
				ret.append(",");
			}
			
			ret.append(elem);
		}
		
		editor.putString(WHITE_LIST_APPS, ret.toString());
		editor.commit();
	}
	
	/**
	 * save whitelist to preference file
	 * @param context
	 */
	public static void saveWhitelistSystemApps(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		// Writes entries such as "a.b,1|c.d,0". initiateIgnoreList splits on "|" and then on ",".
		StringBuilder ret = new StringBuilder();
		Iterator<String> iter = whitelistSystemApps.keySet().iterator();
		while (iter.hasNext()) {
			String elem = iter.next();
			
			if (ret.length() > 0) {
				ret.append("|");
			}
			
			ret.append(elem + "," + (((Boolean) whitelistSystemApps.get(elem)) ? "1" : "0"));
		}
		
		editor.putString(WHITE_LIST_SYSTEM_APPS, ret.toString());
		editor.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ram_cleaner, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// A refresh already in progress blocks another one until the handler clears the
				// flag.
				if (!refreshing) {
					refreshing = true;
					onResume();
				}
				break;
			case R.id.action_select_all_none:
				if (actionSelectAll) {
					// The total is rebuilt from scratch as the sum of every row's ram.
					totalFreeableRAM = 0;
					
					for (int i = 0; i < apps.size(); i++) {
						((RAMInfo) apps.get(i)).selected = true;
						totalFreeableRAM += ((RAMInfo) apps.get(i)).ram;
					}
					
					// Emptying lastApps stops getView from replacing the new flags with selections
					// from before the last scan.
					lastApps = new ArrayList();
					itemsAdapter.itemsChanged(apps);
					actionSelectAll = false;
				}
				else {
					for (int i = 0; i < apps.size(); i++) {
						((RAMInfo) apps.get(i)).selected = false;
					}
					
					lastApps = new ArrayList();
					itemsAdapter.itemsChanged(apps);
					actionSelectAll = true;
					
					// With no row selected, nothing is freeable.
					totalFreeableRAM = 0;
				}
				
				updateFreeRAM();
				break;
			case R.id.action_ignore_list:
				startActivity(new Intent(getActivity(), RAMIgnoredApps.class));
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
		// Emptied so a later fragment reloads both lists from preferences in onCreateView.
		whitelistApps = new ArrayList();
		whitelistSystemApps = new HashMap();
	}
	
	/**
	 * ItemsAdapter
	 */
	public class ItemsAdapter extends BaseAdapter {
		/**
		 * Shows whatever list it was last given. itemsChanged swaps the reference and redraws.
		 */
		private LayoutInflater vi;
		ArrayList items;
		
		public ItemsAdapter(Context context, int layout, ArrayList items) {	
			this.items = items;
			vi = (LayoutInflater) RAMCleaner.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RAMInfo getItem(int position) {
			return (RAMInfo) items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				v = vi.inflate(R.layout.ram_list_single, null);
			}
			
			if (position < items.size()) {
				if (position == 0) {
					// Only the first row gets about 2dp of top padding. For example, at density 3,
					// 2*3+0.5 = 6.5 truncates to 6 px. Recycled views are reset to 0.
					v.setPadding(0, (int) (2 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
				}
				else {
					v.setPadding(0, 0, 0, 0);
				}
				
				RAMInfo curItem = (RAMInfo) items.get(position);

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				icon.setImageDrawable(curItem.icon);
				
				TextView appName = (TextView) v.findViewById(R.id.appName);
				appName.setText(curItem.appname);
				
				TextView ram = (TextView) v.findViewById(R.id.ram);
				ram.setText(sizeToStr(curItem.ram));
				
				// Copies a row's old selected flag by case-insensitive package name before the
				// checkbox is drawn.
				if (lastApps != null && lastApps.size() > 0) {
					for (int i = 0; i < lastApps.size(); i++) {
						if (((RAMInfo) lastApps.get(i)).pname.compareToIgnoreCase(curItem.pname) == 0) {
							curItem.selected = ((RAMInfo) lastApps.get(i)).selected;
							// Restored once, so a later toggle of the row stays.
							lastApps.remove(i);
							break;
						}
					}
				}
				
				// The checkbox and text colours follow the row's selected flag, matching the
				// colours used in onItemClick.
				CheckBox multipleOption = (CheckBox) v.findViewById(R.id.multipleOption);
				if (multipleOption != null) {
					multipleOption.setVisibility(View.VISIBLE);
					multipleOption.setChecked(curItem.selected);
					
					if (curItem.selected) {
						appName.setTextColor(getResources().getColor(R.color.ram_appName));
						ram.setTextColor(getResources().getColor(R.color.ram_size));
					}
					else {
						appName.setTextColor(getResources().getColor(R.color.ram_disabled));
						ram.setTextColor(getResources().getColor(R.color.ram_disabled));
					}
				}
			}
			
			return v;
		}	
		
		public void itemsChanged(ArrayList items) {
			this.items = items;
			notifyDataSetChanged();
		}
	}
	
	public static String getPackageName(String str) {
	    // Cuts at the last colon. For example, "com.a.b:remote" becomes "com.a.b", and a name
	    // without a colon is returned unchanged.
	    int sym = str.lastIndexOf(":");
	    if (sym != -1) {
	        return str.substring(0, sym);
	    } else { return str; }
	}

	public static void initiateIgnoreList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		
		
		// get system whitelist first
		whitelistSystemApps = new HashMap();
		// For example, "a.b,1|c.d,0" loads as a.b=true (skipped) and c.d=false (listed).
		String currIgnoreAppsStr = prefs.getString(WHITE_LIST_SYSTEM_APPS, "");	// system apps white-list
		if (currIgnoreAppsStr.compareTo("") != 0) {
			String[] tempArray = currIgnoreAppsStr.split("\\|");
			for (int i = 0; i < tempArray.length; i++) {
				String[] elems = tempArray[i].split(",");
				boolean isEnabled = elems[1].compareTo("1") == 0;
				whitelistSystemApps.put(elems[0], isEnabled);
			}
		}
		
		whitelistApps = new ArrayList();		
		// If the key is missing, a default comma-separated string resource is used. This app's own
		// package is then always appended.
		currIgnoreAppsStr = prefs.getString(WHITE_LIST_APPS, context.getString(R.string.whitelist_apps));
		String[] tempArray = currIgnoreAppsStr.split(",");
		whitelistApps = new ArrayList(Arrays.asList(tempArray));
		whitelistApps.add(MY_PKG_NAME); // add this app too. so it won't get killed.
	}

	public static void cleanRAMCompletely(Context context) {
		// Runs the same filtering as the fragment scan without any UI. Each listed package is
		// killed once.
		RAMCleaner.initiateIgnoreList(context);
		
	    try {
	    	ArrayList tempAppsPkgList = new ArrayList();
	    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    	Map<Integer, String> pidMap = new TreeMap<Integer, String>();
	    	Map<Integer, Integer> importanceMap = new TreeMap<Integer, Integer>();

	    	if (Build.VERSION.SDK_INT < 21) {
	    		for (RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {	
	    			String pkgName = getPackageName(runningAppProcessInfo.processName);
	    			Intent launchable = context.getPackageManager().getLaunchIntentForPackage(pkgName);
	    			if (launchable != null) {
	    				pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
	    				importanceMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.importance);
	    			}
	    		}
	    	}
	    	else {
	    		for (RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
	    			String pkgName = getPackageName(service.service.getPackageName());
	    			Intent launchable = context.getPackageManager().getLaunchIntentForPackage(pkgName);
	    			if (launchable != null) {
	    				pidMap.put(service.pid, service.service.getPackageName());
	    				importanceMap.put(service.pid, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
	    			}
	    		}
	    	}

	    	Iterator<Integer> iter = pidMap.keySet().iterator();
	    	while (iter.hasNext()){

	    		final int[] pidArray = new int[1];
	    		pidArray[0] = iter.next();

	    		for (Debug.MemoryInfo memoryInfo : activityManager.getProcessMemoryInfo(pidArray)) {
	    			String pkgName = getPackageName(pidMap.get(pidArray[0]));
	    			PackageManager packageManager = context.getPackageManager();
	    			ApplicationInfo ai = new ApplicationInfo();
	    			PackageInfo pi = new PackageInfo();
	    			try {         
	    				ai = packageManager.getApplicationInfo(pkgName, 0);
	    				pi = packageManager.getPackageInfo(pkgName, 0);
	    			} catch (Exception e) {}

	    			if (ai != null && pi != null) {
	    				boolean isSystemPackage = RAMCleaner.isThisASystemPackage(context, pi);
	    				boolean alreadyExistsInWhitelist = RAMCleaner.checkInIgnoreList(pkgName);
	    				boolean alreadyExistsInWhitelistSystem = false;
	    				if (isSystemPackage) {
	    					alreadyExistsInWhitelistSystem = RAMCleaner.checkInIgnoreListSystem(pkgName);
	    				}

	    				// Kills a package the first time one of its processes passes the filters.
	    				// Later pids of the same package are skipped through tempAppsPkgList.
	    				if (!alreadyExistsInWhitelist && !alreadyExistsInWhitelistSystem) {
	    					final String applname = (String) packageManager.getApplicationLabel(ai);
	    					if (applname != null) {
	    						if (memoryInfo.getTotalPss() != 0) {
	    							if (!tempAppsPkgList.contains(pkgName)) {
	    								tempAppsPkgList.add(pkgName);
	    								killApp(context, pkgName);
	    							}
	    						}
	    					}
	    				}
	    			}		
	    		}
	    	}
	    } catch (Exception e) {/*Error*/}

		// Empties both static whitelists once the run is over, whether or not an exception cut it
		// short.
		whitelistApps = new ArrayList();
		whitelistSystemApps = new HashMap();
	}
	
	/**
	 * updateFreeRAM.
	 */
	public void updateFreeRAM() {
		final TextView ramFreeableValue = (TextView) getActivity().findViewById(R.id.ramFreeableValue);

		// The kilobyte total is turned into bytes and converted to a whole-number MB string. The
		// string must parse as an int.
		int nextValue = Integer.parseInt(Dashboard.convert2BetterUnit(totalFreeableRAM * 1024, "MB"));		
		
		if (Build.VERSION.SDK_INT >= 11) {
			int currentValue = 0;
			// "-" in the label means no value has been shown yet, so the animation starts from 0.
			if (!ramFreeableValue.getText().toString().equalsIgnoreCase("-")) {
				currentValue = Integer.parseInt(ramFreeableValue.getText().toString());
			}
			
		    ValueAnimator animator = new ValueAnimator();
		    animator.setObjectValues(currentValue, nextValue);
		    animator.setDuration(1000);
		    
		    // Writes each animated value into the label, counting from the shown value to the new
		    // one over one second.
		    animator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					ramFreeableValue.setText("" + animation.getAnimatedValue());
				}

		    });

		    animator.start();
		}
		else {
			// Below API 11 there is no ValueAnimator, so the value is set directly.
			ramFreeableValue.setText("" + nextValue);
		}
	}
}
