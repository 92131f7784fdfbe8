/*
 * Shows the packages excluded from RAM cleaning and lets the user remove them. onCreate reads two
 * preference strings into a list of user packages and a map from system package to flag. Each
 * onResume starts a worker thread that turns these into AppInfo rows sorted by name and posts
 * message 1. The main-thread handler then gives those rows to the adapter and closes the progress
 * dialog of the first load. Removing a row clears it from both stored lists through RAMCleaner and
 * from the adapter.
 */
package com.tornerix.touchcleaner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class RAMIgnoredApps extends BaseActivity {

	ListView appList;
	
	public ArrayList whitelistApps=new ArrayList();
	public HashMap whitelistSystemApps=new HashMap();
	ArrayList ignoredApps=new ArrayList();
	
	public ProgressDialog progressDialog;
	/**
	 * Static, so it is not tied to one instance: it is true from onCreate until the first load
	 * finishes, and only while it is true does onResume show the progress dialog.
	 */
	public static boolean newInstance=false;
	
	SharedPreferences prefs;
	public ItemsAdapter itemsAdapter;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may update the adapter; message
	 * 1 means the worker has finished building ignoredApps.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case 1:
				itemsAdapter.itemsChanged(ignoredApps);
				// Only the load started right after onCreate opened a dialog, so only that load
				// needs to dismiss it; later resumes reload without one.
				if (newInstance) {
					try
					{
					    if (progressDialog.isShowing())
					    {
					    	progressDialog.dismiss();
					    }
					}
					catch (Exception e2)
					{
					    //nothing
					}
					newInstance=false;
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is added to the window, so this
		// comes before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.ignore_list);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
		
		appList=(ListView) findViewById(R.id.appList);
		appList.setEmptyView(findViewById(R.id.no_apps));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		whitelistSystemApps=new HashMap();
		// Stored as entries separated by '|', each 'package,flag'; for example "a.b,1|c.d,0" maps
		// a.b to true and c.d to false, because only a flag of exactly "1" counts.
		String s=prefs.getString("WHITE_LIST_SYSTEM_APPS", "");
		if (s.compareTo("") !=0) {
			String[] apps=s.split("\\|");
			for (int i=0;i<apps.length;i++) {
				String[] d=apps[i].split(",");
				boolean value=(d[1].compareTo("1")==0);
				whitelistSystemApps.put(d[0],Boolean.valueOf(value));
			}
		}
		
		// A comma-separated package list with a default from resources; empty pieces are later
		// dropped by getAppInfo.
		s=prefs.getString("WHITE_LIST_APPS", getString(R.string.whitelist_apps));
		String[] whiteListApps = s.split(",");
		whitelistApps=new ArrayList(Arrays.asList(whiteListApps));
			
		itemsAdapter = new ItemsAdapter(this, R.layout.ram_ignore_list_single, ignoredApps);
		appList.setAdapter(itemsAdapter);
		newInstance=true;
	}
	
	@Override
	protected int getLayoutResource() {
		return R.layout.ram_ignore_list;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (newInstance) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();	  
	    }

	    // Package lookups run off the main thread; the new list replaces ignoredApps and reaches
	    // the adapter only through the handler.
	    Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				  
				ignoredApps=buildAppList();
				Collections.sort(ignoredApps, new AppSortByNameAsc());
				  
				messageHandler.sendEmptyMessage(1);
			}
	    });
	    thread.start();
	}
	
	/**
	 * Adds user-listed packages first, then only the system packages whose flag is true, and marks
	 * each entry with where it came from; the later sort orders them by name regardless of source.
	 */
	public ArrayList buildAppList()
	{	  
		String pname;
		ArrayList apps=new ArrayList();

		for (int i=0; i<whitelistApps.size();i++) {
			pname=(String) whitelistApps.get(i);
			AppInfo appInfo=getAppInfo(pname);
			
			if (appInfo != null)
			{
				appInfo.isSystemApp=false;
				apps.add(appInfo);
			}
		}
		
		Iterator iter = whitelistSystemApps.keySet().iterator();
		while (iter.hasNext()) {
			pname=(String) iter.next();
			boolean v=((Boolean)whitelistSystemApps.get(pname)).booleanValue();
			if (v) {
				AppInfo appInfo=getAppInfo(pname);
				
				if (appInfo != null)
				{
					appInfo.isSystemApp=true;
					apps.add(appInfo);
				}
			}
		}
		
		return apps;
	}
	
	public AppInfo getAppInfo(String pname)
	{
		AppInfo appInfo=new AppInfo();
		appInfo.pname=pname;
		
		// Returns null for the cleaner's own package and for empty entries, such as the single ""
		// that splitting an empty preference produces, so neither is listed.
		if (appInfo.pname.compareToIgnoreCase("com.tornerix.touchcleaner") == 0)
		{
			appInfo=null;
		}
		else if (appInfo.pname.compareToIgnoreCase("") == 0)
		{
			appInfo=null;
		}
		else
		{
			PackageManager pm=getPackageManager();
			String appname="";
			ApplicationInfo app=new ApplicationInfo();
			PackageInfo packageInfo=new PackageInfo();
			
			// If either lookup throws, for example because the package is not installed, both stay
			// null and the row falls back to the package name with no icon.
			try {
				app = pm.getApplicationInfo(appInfo.pname, 0);
				packageInfo = pm.getPackageInfo(appInfo.pname, 0);
			} catch (final Exception e) {
				appname=appInfo.pname;
				app=null;
				packageInfo=null;
			}
			
			if (app != null && packageInfo != null)
			{
				appname = (String)pm.getApplicationLabel(app); 
				// An icon is loaded only when there is a non-empty label; otherwise icon stays
				// null and getView shows app_default.
				if (appname != null && appname.compareTo("") != 0)
				{
					appInfo.appname=appname;
					appInfo.icon=app.loadIcon(pm);
				}
				else
				{
					appInfo.appname=appInfo.pname;	
				}		  
			}
			else
			{
				appInfo.appname=appInfo.pname;
			}
		}
		
		return appInfo; 
	}
	
	class AppSortByNameAsc implements  Comparator {    	    	
		public int compare(final Object a, final Object b) {
		 	return compare((AppInfo)a, (AppInfo)b);
	    }
	        
	      /**
	       * appname is never null here, because getAppInfo sets it to either the label or the
	       * package name.
	       */
	      public int compare(final AppInfo itemA, final AppInfo itemB){
	    	  return itemA.appname.compareToIgnoreCase(itemB.appname);
	      }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) { 

		case android.R.id.home:
			// Up navigation just closes this screen.
			finish();
			result=true;
			break;
	
		default: 	
			result=super.onOptionsItemSelected(item); 
		}
	    
	    return result;
	}
	
	public class AppInfo {
		public String appname="";
		public String pname="";
		public Drawable icon=null;
		public boolean isSystemApp=false;
	}

    /**
     * Renders AppInfo rows; after message 1 its items list is the same object as the activity's
     * ignoredApps.
     */
    public class ItemsAdapter extends BaseAdapter
    {
    	private LayoutInflater inflater;
    	ArrayList items;

        public ItemsAdapter(Context context, int textViewResourceId,
			ArrayList objects)
		{
        	items=objects;
        	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ram_ignore_list_single, null);
            }
            
            // For a position past the end, the recycled view keeps whatever it showed before.
            if (position < items.size())
            {
				AppInfo appInfo=(AppInfo) items.get(position);
			    
			    ((ImageButton) convertView.findViewById(R.id.remove)).setOnClickListener(new View.OnClickListener() {
				                    
					@Override
					public void onClick(View v) {
						// The row may have come from either stored list, so the package is cleared
						// from both before the row is dropped and the list refreshed.
						RAMCleaner.removeFromIgnoreListSystem(RAMIgnoredApps.this, ((AppInfo) items.get(position)).pname);
						RAMCleaner.removeFromIgnoreList(RAMIgnoredApps.this, ((AppInfo) items.get(position)).pname);
						
						items.remove(position);
						itemsAdapter.itemsChanged(items);
					}
				});
			    
				ImageView imageView = ((ImageView) convertView.findViewById(R.id.icon));						
				if (appInfo.icon != null)
				{
					imageView.setImageDrawable(appInfo.icon);
				}
				else
				{
					imageView.setImageResource(R.drawable.app_default);
				}
		
				((TextView) convertView.findViewById(R.id.appName)).setText(appInfo.appname);
            }

            return convertView;
        }

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return (AppInfo) items.get(position);
		}

		@Override
		public long getItemId(int id) {
			// Row ids are simply positions, so they shift after a removal.
			return id;
		}
		public void itemsChanged(final ArrayList itemArray) {        	 
			items=itemArray;
			this.notifyDataSetChanged();	
	    }
    }
}
