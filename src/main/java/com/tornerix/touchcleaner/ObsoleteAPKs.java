/*
 * Scans device storage for APK archive files, reads each one with the PackageManager, labels it
 * obsolete, backup or duplicate, and lists them with checkboxes and a running total of the
 * selected bytes so the chosen files can be deleted. A background thread started from onResume
 * runs getObsoleteAPKs, which walks the mounted volumes found by reflection on StorageManager or,
 * when none are listed, the media store and the external storage directory. Progress and results
 * reach the UI only through messageHandler message codes. The totalAPKsSize field is shared by the
 * scan thread, click handlers, menu actions and the adapter. The static deleteObsoleteAPKs repeats
 * the same selection rules without any UI and either sums or deletes the files.
 */
package com.tornerix.touchcleaner;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Fragment screen that owns the scan state, the list adapter and the delete tasks; the two scan
 * paths share the selection rules but keep separate version maps.
 */
public class ObsoleteAPKs extends Fragment {

	/**
	 * Upper bounds in pixels for iconResize; SetIconSizeBasedOnDPI overwrites them from the screen
	 * density.
	 */
	public static float iconMaxWidth, iconMaxHeight;

	/**
	 * True from view creation until message 3 handles the first scan; while true, scan progress is
	 * posted as status text and the full-screen loader is used instead of the toolbar progress
	 * bar.
	 */
	public static boolean appNewInstance = false;
	public static ProgressDialog dialog;
	public static boolean fromPreference = false;

	public static String BROADCAST_ACTION = "com.tornerix.touchcleaner.RefreshObsoleteAPKs";

	/**
	 * Adapter keeps its own copy of the list, so it only sees a new scan result after itemsChanged
	 * is called.
	 */
	public ItemsAdapter itemsAdapter;
	/**
	 * After a scan, apps and allApps refer to the same list object, so sorting one sorts both.
	 */
	public ArrayList<FPInfo> apps;
	/**
	 * Source list for filterApps; it is never narrowed by a search.
	 */
	public ArrayList<FPInfo> allApps;
	public Comparator<FPInfo> comparator;
	public ListView appList;
	/**
	 * Holds a finished scan until the thread checks whether the scan was cancelled, so a cancelled
	 * result never replaces the shown list.
	 */
	public ArrayList<FPInfo> tempApps;
	/**
	 * Sum in bytes of codeSize over the selected entries; each selection change adds or subtracts
	 * the entry's size rather than recounting.
	 */
	public long totalAPKsSize = 0;
	LinearLayout customLoader;
	TextView status, statusTitle;
	/**
	 * refreshing gates onResume: a scan starts only while it is true, and message 3 clears it.
	 * deleting blocks a second delete task while one runs.
	 */
	boolean refreshing = false, deleting = false;
	/**
	 * Starts false, so the first select-all/none press clears every checkbox and the next one
	 * checks them all.
	 */
	private boolean actionSelectAll = false;
	/**
	 * Stops a second scan thread from running at once; it is read and written from background
	 * threads only.
	 */
	public boolean threadRunning = false;
	/**
	 * Set when a scan status update cannot be shown; the scan loops stop, and the finished result
	 * is dropped.
	 */
	boolean userTerminatedOp = false;
	/**
	 * Context menu labels; each label's array index becomes its menu item id, matched by
	 * onContextItemSelected as 0 install, 1 info, 2 delete.
	 */
	String[] contextMenuItems = null;
	/**
	 * Package name to the highest versionCode seen in the current scan; the static map serves
	 * deleteObsoleteAPKs and the instance map serves the fragment scan.
	 */
	public static Map<String, Integer> versionCodeMapStatic = new HashMap<String, Integer>();
	public Map<String, Integer> versionCodeMap = new HashMap<String, Integer>();
	/**
	 * Counts entries rejected by the APK filter; every 20th one is shown as scan progress so the
	 * status text keeps moving through folders without APKs.
	 */
	public int fileCountStatus = 0;
	private long processStartTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((HomeActivity) getActivity()).updateCurrItem(5);

		// The toolbar belongs to the host activity, so its back arrow is set up again each time
		// this view is created.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).onBackPressed();
			}
		});

		View rootView = inflater.inflate(R.layout.obsolete_apks, null);
		contextMenuItems = getResources().getStringArray(
				R.array.obsolete_apks_menu_items);

		TextView empty = (TextView) rootView.findViewById(R.id.no_apps);

		appList = (ListView) rootView.findViewById(R.id.appList);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
									long arg3) {
				Toast.makeText(getActivity(),
						getString(R.string.how_to_clear_cache),
						Toast.LENGTH_LONG).show();
			}
		});
		appList.setEmptyView(empty);
		// Tapping a row flips its checkbox and selection and moves the total by the entry's size.
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
									int position, long id) {
				CheckBox multipleOption = (CheckBox) view
						.findViewById(R.id.multipleOption);
				// The selection is set from the box's state before it is flipped, so both end up
				// equal; an unchecked box makes selected true and adds the size.
				itemsAdapter.getItem(position).selected = !multipleOption
						.isChecked();
				multipleOption.setChecked(!multipleOption.isChecked());
				if (itemsAdapter.getItem(position).selected == true) {
					totalAPKsSize += itemsAdapter.getItem(position).codeSize;
				} else {
					totalAPKsSize -= itemsAdapter.getItem(position).codeSize;
				}
				updateTotalSize();
			}
		});

		customLoader = (LinearLayout) rootView.findViewById(R.id.customLoader);
		status = (TextView) rootView.findViewById(R.id.status);
		statusTitle = (TextView) rootView.findViewById(R.id.status_title);
		// Index 3 gives largest files first.
		comparator = getComparator(
				3); /* - 0:AppSortByNameAsc ... 5:AppSortByDateDesc - */

		apps = new ArrayList<FPInfo>();
		allApps = new ArrayList<FPInfo>();
		// The adapter starts empty; message 3 fills it after the scan thread finishes.
		itemsAdapter = new ItemsAdapter(getActivity(),
				R.layout.list_single_apk, apps);
		appList.setAdapter(itemsAdapter);

		// These flags make the following onResume start the first scan and keep the full-screen
		// loader visible until message 3.
		appNewInstance = true;
		refreshing = true;
		customLoader.setVisibility(View.VISIBLE);

		Button btnDeleteAll = (Button) rootView.findViewById(R.id.deleteAPKs);
		btnDeleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!deleting) {
					deleteObsoleteAPksDialog();
				}
			}
		});

		iconMaxWidth = 72f;
		iconMaxHeight = 72f;
		// Replaces the 72 pixel defaults with a value for the current density.
		SetIconSizeBasedOnDPI(getActivity());

		// Long pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(appList);
		setHasOptionsMenu(true);

		AutoNotificationReceiver.updateLastNotificationTime(13, getActivity());
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first scan uses the full-screen loader, so the toolbar progress bar is shown only
		// for later refreshes.
		if (refreshing) {
			if (!appNewInstance)
				((HomeActivity) getActivity())
						.setMyProgressBarVisibility(true);
			// The scan reads files and archives, so it runs off the UI thread; all view updates go
			// through messageHandler.
			new Thread(new Runnable() {
				public void run() {
					// A refresh requested while a scan thread is still running does nothing; that
					// thread's message 3 clears refreshing, so a later refresh can run.
					if (threadRunning == false) {
						threadRunning = true;
						try {
							tempApps = getObsoleteAPKs();
							if (userTerminatedOp) {
								// The result is dropped, and the next refresh scans again.
								userTerminatedOp = false;
							} else {
								// Both fields get the same list, so the second sort repeats the
								// first; message 3 then hands the list to the adapter on the UI
								// thread.
								apps = tempApps;
								allApps = tempApps;
								Collections.sort(apps, comparator);
								Collections.sort(allApps, comparator);
								messageHandler.sendEmptyMessage(3);
							}
						} catch (Exception e) {
							// A failed scan still ends: the last list stays and the loader goes.
							messageHandler.sendEmptyMessage(3);
						}
						// Reached after success or caught failure, so a failed scan does not block
						// later refreshes.
						threadRunning = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Divides by powers of 1024 and prints at most one decimal with no trailing zero: 1536 gives
	 * "1.5 KB", 5242880 gives "5 MB", 800 gives "800 B".
	 */
	public static String sizeToStr(long size) {
		DecimalFormat value = new DecimalFormat("#.#");
		if (size < 1024) {
			return size + " B";
		} else if (size < (1024 * 1024)) {
			return value.format(size / (double) 1024) + " KB";
		} else {
			return value.format(size / (double) (1024 * 1024)) + " MB";
		}
	}

	/**
	 * Returns the number and the unit as two strings; below 1024 bytes the number is "0". KB and
	 * MB are rounded to whole numbers, and GB keeps one decimal: 1610612736 bytes divided by a
	 * tenth of a GB is 15, then 15 / 10.0 gives "1.5" GB.
	 */
	public String[] getTotalAPKsSize() {
		String[] result = new String[2];
		if (totalAPKsSize < 1024) {
			result[0] = "0";
			result[1] = "B";
		} else if (totalAPKsSize < (1024 * 1024)) {
			result[0] = (Math.round(totalAPKsSize / (double) 1024)) + "";
			result[1] = "KB";
		} else if (totalAPKsSize < (1024 * 1024 * 1024)) {
			result[0] = (Math.round(totalAPKsSize / (double) (1024 * 1024)))
					+ "";
			result[1] = "MB";
		} else {
			result[0] = ((Math.round(totalAPKsSize
					/ ((double) (1024 * 1024 * 1024) / 10))) / 10.0)
					+ "";
			result[1] = "GB";
		}
		return result;
	}

	/**
	 * Stores the chosen comparator in the field as well as returning it; any index outside 0 to 5
	 * falls back to name ascending.
	 */
	public Comparator<FPInfo> getComparator(int sort) {
		switch (sort) {
			case 0:
				comparator = new AppSortByNameAsc();
				break;
			case 1:
				comparator = new AppSortByNameDesc();
				break;
			case 2:
				comparator = new AppSortBySizeAsc();
				break;
			case 3:
				comparator = new AppSortBySizeDesc();
				break;
			case 4:
				comparator = new AppSortByDateAsc();
				break;
			case 5:
				comparator = new AppSortByDateDesc();
				break;
			default:
				comparator = new AppSortByNameAsc();
				break;
		}
		return comparator;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Only rows of the APK list get a menu; the header shows the entry's name in black and its
		// icon.
		if (v.getId() == R.id.appList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			FPInfo selectedApp = itemsAdapter.getItem(info.position);
			Spannable menuTitle = new SpannableString(selectedApp.appname);
			menuTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					menuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.setHeaderTitle(menuTitle);
			menu.setHeaderIcon(selectedApp.icon);

			for (int i = 0; i < contextMenuItems.length; i++) {
				menu.add(Menu.NONE, i, i, contextMenuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the adapter's own list, which is the list currently shown.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int index = item.getItemId();
		FPInfo selectedApp = itemsAdapter.getItem(info.position);

		switch (index) {
			case 0:
				installLocalApk(selectedApp.apkFilePath);
				break;
			case 1:
				showAPKInfo(selectedApp);
				break;
			case 2:
				if (!deleting) {
					// On API 11 and later the task goes to the thread pool executor, so it does
					// not wait behind other AsyncTasks on the serial executor.
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						(new deleteSingleAPKTask()).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, info.position);
					} else {
						(new deleteSingleAPKTask()).execute(info.position);
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Shows name, installed flag, path and size in a dialog with no title whose window is
	 * stretched to the full screen width.
	 */
	public void showAPKInfo(FPInfo selectedApp) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.apk_info);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// The dialog's current window attributes are copied first so that only width and height
		// change.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		TextView appNameTV = (TextView) dialog.findViewById(R.id.appName);
		TextView appInstalledTV = (TextView) dialog.findViewById(R.id.appInstalled);
		TextView appPathTV = (TextView) dialog.findViewById(R.id.appPath);
		TextView appSizeTV = (TextView) dialog.findViewById(R.id.appSize);
		appNameTV.setText(selectedApp.appname);
		if (selectedApp.installed) {
			appInstalledTV.setText(R.string.yes);
		} else {
			appInstalledTV.setText(R.string.no);
		}
		appPathTV.setText(selectedApp.apkFilePath);
		appSizeTV.setText(sizeToStr(selectedApp.codeSize));
		Button OKbtn = (Button) dialog.findViewById(R.id.btnOK);
		OKbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	public void installLocalApk(String filePath) {
		// Hands the archive to any activity that can view the APK MIME type, through a file URI.
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		getActivity().startActivity(intent);
	}

	/**
	 * Returns the bitmap unchanged when both sides are within the bounds; otherwise each axis is
	 * scaled to the bound on its own, so the shape can change: 192x96 with a bound of 72 uses
	 * scales 0.375 and 0.75 and ends as 72x72. A null from drawableToBitmap is returned as is.
	 */
	public static Bitmap iconResize(Drawable drawable) {
		Bitmap resizedIcon = drawableToBitmap(drawable);
		if (resizedIcon != null) {
			if (resizedIcon.getHeight() <= iconMaxHeight
					&& resizedIcon.getWidth() <= iconMaxWidth)
				return resizedIcon;

			float scaleWidth = iconMaxWidth / resizedIcon.getWidth();
			float scaleHeight = iconMaxHeight / resizedIcon.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			resizedIcon = Bitmap.createBitmap(resizedIcon, 0, 0,
					resizedIcon.getWidth(), resizedIcon.getHeight(), matrix,
					true);
		}
		return resizedIcon;
	}

	/**
	 * A null bitmap gives a null drawable; otherwise it is wrapped with the context's resources so
	 * density scaling applies.
	 */
	public static Drawable Bitmap2Drawable(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		} else {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap of its intrinsic size. Any exception, such as createBitmap rejecting a size of zero
	 * or less, gives null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		try {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	final void deleteObsoleteAPksDialog() {
		// With nothing selected the total is 0 and no dialog appears.
		if (totalAPKsSize > 0) {
			AlertDialog.Builder builder;
			// On API 21 and later the dialog uses the light Material dialog theme.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				builder = new AlertDialog.Builder(getActivity(),
						android.R.style.Theme_Material_Light_Dialog);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setMessage(R.string.delete_obsolete_apks_yi)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									// The empty string only fills the task's parameter list; the
									// task reads the selection from the adapter.
									if (android.os.Build.VERSION.SDK_INT >= 11) {
										(new deleteSelectedAPksTask())
												.executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														"");
									} else {
										(new deleteSelectedAPksTask())
												.execute("");
									}
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Case-insensitive substring match on app names over allApps; an empty search keeps every
	 * entry since indexOf of an empty string is 0, and a null allApps yields an empty list.
	 */
	private ArrayList<FPInfo> filterApps(String searchString) {
		String searchTextLowercase = searchString.toLowerCase(Locale
				.getDefault());
		ArrayList<FPInfo> filteredAppList = new ArrayList<FPInfo>();
		if (allApps != null) {
			for (int i = 0; i < allApps.size(); i++) {
				FPInfo fp_info = allApps.get(i);
				String appName = fp_info.appname.toLowerCase(Locale
						.getDefault());
				if (appName.indexOf(searchTextLowercase) >= 0) {
					filteredAppList.add(fp_info);
				}
			}
		}
		return filteredAppList;
	}

	/**
	 * Only exact density buckets are matched; any other value, such as a density between two
	 * buckets, falls through to 72 pixels.
	 */
	public static void SetIconSizeBasedOnDPI(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		int platformVersion = Build.VERSION.SDK_INT;
		if (dpi == DisplayMetrics.DENSITY_LOW) {
			ObsoleteAPKs.iconMaxWidth = 36f;
			ObsoleteAPKs.iconMaxHeight = 36f;
		} else if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
			ObsoleteAPKs.iconMaxWidth = 48f;
			ObsoleteAPKs.iconMaxHeight = 48f;
		} else if (dpi == DisplayMetrics.DENSITY_HIGH) {
			ObsoleteAPKs.iconMaxWidth = 72f;
			ObsoleteAPKs.iconMaxHeight = 72f;
		} else if ((platformVersion >= Build.VERSION_CODES.GINGERBREAD)
				&& dpi == DisplayMetrics.DENSITY_XHIGH) {
			ObsoleteAPKs.iconMaxWidth = 96f;
			ObsoleteAPKs.iconMaxHeight = 96f;
		} else if ((platformVersion >= Build.VERSION_CODES.JELLY_BEAN)
				&& dpi == DisplayMetrics.DENSITY_XXHIGH) {
			ObsoleteAPKs.iconMaxWidth = 144f;
			ObsoleteAPKs.iconMaxHeight = 144f;
		} else {
			ObsoleteAPKs.iconMaxWidth = 72f;
			ObsoleteAPKs.iconMaxHeight = 72f;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((HomeActivity) getActivity()).setMyProgressBarVisibility(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.obsolete_apks, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				// A refresh only starts when none is pending; calling onResume directly reuses its
				// scan thread start.
				if (!refreshing) {
					refreshing = true;
					onResume();
				}
				break;
			case R.id.action_select_all_none:
				itemsAdapter.selectAllNone();
				// The total was reset or rebuilt by the adapter, so the counter is redrawn here.
				updateTotalSize();
				break;
			case R.id.action_installed_apks:
				// The total is cleared first because selectInstalledAPKs only adds sizes for
				// installed entries.
				totalAPKsSize = 0;
				itemsAdapter.selectInstalledAPKs();
				updateTotalSize();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public ArrayList<FPInfo> getObsoleteAPKs() {
		// Runs on the scan thread. The total and the version map are reset because
		// packageInfoFromApk adds to both for each archive read.
		totalAPKsSize = 0;
		ArrayList<FPInfo> apks = new ArrayList<FPInfo>();
		versionCodeMap = new HashMap<String, Integer>();

		ArrayList<StorageInfo> mounted = listAvaliableStorage(getActivity());

		// When the reflection lookup found volumes, only mounted ones that exist as directories
		// are scanned; the fallback below is used only when the list is empty.
		if (mounted.size() > 0) {
			for (int i = 0; i < mounted.size(); i++) {
				StorageInfo storageInfo = mounted.get(i);
				if (storageInfo.mounted) {
					File dirFile = new File(storageInfo.path);
					if (dirFile.exists() && dirFile.isDirectory()) {
						if (appNewInstance) {
							updateStatus("...", false);
						}
						try {
							apks.addAll(findAPKsInPath(dirFile));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// Media store lookup of paths ending in .apk on the internal volume, available from
			// API 11.
			if (android.os.Build.VERSION.SDK_INT >= 11) {

				final String[] columns = {MediaStore.Files.FileColumns.DATA};
				final Uri contentUri = MediaStore.Files.getContentUri("internal");
				Cursor cursor = null;
				try {
					cursor = getActivity().getContentResolver().query(contentUri, columns,
							MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'", null, null);
					final int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						// Cancellation stops reading further rows; entries read so far are kept.
						if (userTerminatedOp)
							break;
						File apkFile = new File(cursor.getString(column_index));
						if (apkFile.isFile()) {
							FPInfo info = packageInfoFromApk(apkFile);
							if (info != null) {
								apks.add(info);
								if (appNewInstance) {
									updateStatus(apkFile.getAbsolutePath(), false);
								}
							}
						}
						cursor.moveToNext();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}
			// The external storage is scanned as well, after the media store query
			apks.addAll(findAPKsInPath(Environment.getExternalStorageDirectory()));
		}

		// Second pass, because the highest versionCode for each package is known only after every
		// archive has been read.
		apks = findAPKStatus(apks);
		updateStatus("Done!", false);

		return apks;
	}

	/**
	 * Searches the whole tree under the directory for names ending in .apk; listFiles already
	 * turns each match into an FPInfo, so each result is only cast back.
	 */
	public ArrayList<FPInfo> findAPKsInPath(File dirFile) {
		ArrayList<FPInfo> apks = new ArrayList<FPInfo>();
		if (dirFile.exists() && dirFile.isDirectory()) {
			Object[] searchResult = listFiles(
					dirFile,
					new FilenameFilter[]{new FilenameFilter() {
										 @Override
										 public boolean accept(File dir,
															   String name) {
											 return name.endsWith(".apk");
										 }
									 }}, -1).toArray();
			for (Object f : searchResult) {
				apks.add((FPInfo) f);
			}
		}
		return apks;
	}

	/**
	 * Runs the scan without the fragment and with the same selection rules. With deleteFiles false
	 * it returns the bytes the selected files take up; with true it deletes them and returns 0,
	 * because sizes are summed only when not deleting.
	 */
	public static long deleteObsoleteAPKs(final Context context,
										  boolean deleteFiles) {
		File dirFile = null;
		ArrayList<FPInfo> apks = new ArrayList<FPInfo>();
		// Reset so versions from an earlier run do not count as newer copies in this one.
		versionCodeMapStatic = new HashMap<String, Integer>();

		FilenameFilter[] filter = new FilenameFilter[]{new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".apk");
			}
		}};

		ArrayList<StorageInfo> mounted = listAvaliableStorage(context);

		if (mounted.size() > 0) {
			for (int i = 0; i < mounted.size(); i++) {
				StorageInfo storageInfo = mounted.get(i);
				if (storageInfo.mounted) {
					dirFile = new File(storageInfo.path);
					if (dirFile.exists() && dirFile.isDirectory()) {
						// Same .apk filter and depth argument as the fragment scan, but returning
						// plain files that are parsed here.
						File[] searchResult = new FileUtils().listFilesAsArray(
								dirFile, filter, -1);
						for (File apkFile : searchResult) {
							if (apkFile.isFile()) {
								FPInfo info = packageInfoFromApkStatic(context,
										apkFile);
								if (info != null) {
									apks.add(info);
								}
							}
						}
					}
				}
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 11) {

				final String[] columns = {MediaStore.Files.FileColumns.DATA};
				final Uri contentUri = MediaStore.Files.getContentUri("internal");
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(contentUri, columns,
							MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'", null, null);
					final int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						File apkFile = new File(cursor.getString(column_index));
						if (apkFile.isFile()) {
							FPInfo info = packageInfoFromApkStatic(context, apkFile);
							if (info != null) {
								apks.add(info);
							}
						}
						cursor.moveToNext();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}

			// The external storage is scanned as well, after the media store query
			dirFile = Environment.getExternalStorageDirectory();
			FileUtils fileUtil = new FileUtils();
			File[] searchResult = fileUtil.listFilesAsArray(dirFile,
					filter, -1);

			for (File apkFile : searchResult) {
				if (apkFile.isFile()) {
					FPInfo info = packageInfoFromApkStatic(context, apkFile);
					if (info != null) {
						apks.add(info);
					}
				}
			}
		}

		long sweptSize = findAPKStatusAndDelete(context, apks,
				deleteFiles);

		return sweptSize;
	}

	/**
	 * Builds an entry without icon, install check or status text, so it needs no fragment. A
	 * missing file or any exception gives null.
	 */
	public static FPInfo packageInfoFromApkStatic(Context context, File apkFile) {
		FPInfo info = new FPInfo();
		boolean successfulLoad = apkFile.exists();
		try {
			if (successfulLoad) {
				String archiveFilePath = apkFile.getAbsolutePath();
				PackageManager pm = context.getPackageManager();
				PackageInfo apkInfo = pm.getPackageArchiveInfo(archiveFilePath,
						0);
				if (apkInfo != null) {
					// The archive path is set as the source so loadLabel can read the label from
					// the archive's resources.
					apkInfo.applicationInfo.sourceDir = archiveFilePath;
					apkInfo.applicationInfo.publicSourceDir = archiveFilePath;
					info.appname = (String) apkInfo.applicationInfo.loadLabel(pm);
					info.pname = apkInfo.packageName;
					info.codeSize = apkFile.length();
					info.versionName = apkInfo.versionName;
					info.versionCode = apkInfo.versionCode;
					info.selected = true;
					info.apkFilePath = apkFile.getAbsolutePath();
				} else {
					// An archive the PackageManager cannot parse still gets an entry, named and
					// keyed by its file name with versionCode -1.
					String archiveName = apkFile.getName();
					info.appname = archiveName;
					info.pname = archiveName;
					info.codeSize = apkFile.length();
					info.versionName = "";
					info.versionCode = -1;
					info.selected = true;
					info.apkFilePath = apkFile.getAbsolutePath();
				}

				// A path containing any of the backup spellings, in any case, leaves the entry
				// unselected; every other archive is selected.
				if (Pattern.compile("backup|back up|back-up|back_up")
						.matcher(info.apkFilePath.toLowerCase()).find())
					info.selected = false;
				else
					info.selected = true;

				// The map keeps the highest versionCode per package over all archives read,
				// selected or not.
				if (versionCodeMapStatic.containsKey(info.pname)) {
					if (versionCodeMapStatic.get(info.pname) < info.versionCode) {
						versionCodeMapStatic.put(info.pname, info.versionCode);
					}
				} else {
					versionCodeMapStatic.put(info.pname, info.versionCode);
				}
			} else {
				info = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	/**
	 * Unselected backup entries are kept only when they hold the highest version of their package.
	 * The first such entry at that version removes the map key, so a later backup of the same
	 * package and version finds no key and is selected. A backup at version 5 next to an obsolete
	 * copy at version 7 is selected, since 5 is below the map's 7.
	 */
	public static long findAPKStatusAndDelete(Context context,
											  ArrayList<FPInfo> apps, boolean deleteFiles) {
		long sweptSize = 0;
		for (int i = 0; i < apps.size(); i++) {
			FPInfo fp_info = apps.get(i);
			if (fp_info.selected == false) {
				if (versionCodeMapStatic.containsKey(fp_info.pname)) {
					int versionCode = versionCodeMapStatic.get(fp_info.pname);
					if (fp_info.versionCode == versionCode) {
						versionCodeMapStatic.remove(fp_info.pname);
					} else if (fp_info.versionCode < versionCode) {
						apps.get(i).selected = true;
					}
				} else {
					apps.get(i).selected = true;
				}
			}

			if (apps.get(i).selected) {
				if (deleteFiles) {
					try {
						File apkFile = new File(fp_info.apkFilePath);
						// When File.delete fails, the media store row for the path is used to
						// remove the file.
						if (!apkFile.delete()) {
							deleteViaContentProvider(context,
									fp_info.apkFilePath);
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} else {
					sweptSize += apps.get(i).codeSize;
				}
			}
		}
		return sweptSize;
	}

	/**
	 * Fragment variant of the archive reader: it also loads the icon, checks whether the package
	 * is installed, sets the status text and adds selected sizes to the running total.
	 */
	public FPInfo packageInfoFromApk(File apkFile) {
		FPInfo info = new FPInfo();
		boolean successfulLoad = apkFile.exists();
		try {
			if (successfulLoad) {
				String archiveFilePath = apkFile.getAbsolutePath();
				PackageManager pm = getActivity().getPackageManager();
				PackageInfo apkInfo = pm.getPackageArchiveInfo(archiveFilePath,
						0);
				if (apkInfo != null) {
					apkInfo.applicationInfo.sourceDir = archiveFilePath;
					apkInfo.applicationInfo.publicSourceDir = archiveFilePath;
					try {
						// Decoding a large icon can run out of memory; the default app icon is
						// used in that case.
						info.icon = apkInfo.applicationInfo.loadIcon(pm);
					} catch (OutOfMemoryError exc) {
						info.icon = getActivity().getResources().getDrawable(
								R.drawable.app_default);
					}
					info.appname = (String) apkInfo.applicationInfo.loadLabel(pm);
					info.pname = apkInfo.packageName;
					info.codeSize = apkFile.length();
					info.versionName = apkInfo.versionName;
					info.versionCode = apkInfo.versionCode;
					info.selected = true;
					info.apkFilePath = apkFile.getAbsolutePath();
				} else {
					String archiveName = apkFile.getName();
					info.appname = archiveName;
					info.icon = getActivity().getResources().getDrawable(
							R.drawable.app_default);
					info.pname = archiveName;
					info.codeSize = apkFile.length();
					info.versionName = "";
					info.versionCode = -1;
					info.selected = true;
					info.apkFilePath = apkFile.getAbsolutePath();
				}
				info.installed = isAppInstalled(info.pname);
				// Backup-named archives start unselected with the backup status and add nothing to
				// the total; findAPKStatus may later turn them into duplicates.
				if (Pattern.compile("backup|back up|back-up|back_up")
						.matcher(info.apkFilePath.toLowerCase()).find()) {
					info.selected = false;
					info.apkStatus = getString(R.string.backup);
				} else {
					info.selected = true;
					info.apkStatus = getString(R.string.obsolete);
					totalAPKsSize += info.codeSize;
				}

				// Tracks the highest versionCode per package so findAPKStatus can tell which
				// backup copy is current.
				if (versionCodeMap.containsKey(info.pname)) {
					if (versionCodeMap.get(info.pname) < info.versionCode) {
						versionCodeMap.put(info.pname, info.versionCode);
					}
				} else {
					versionCodeMap.put(info.pname, info.versionCode);
				}
			} else {
				info = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	/**
	 * Same keep-or-select rule as findAPKStatusAndDelete, applied only to entries whose status
	 * text equals the backup string; selected ones become duplicates and their sizes join the
	 * total.
	 */
	public ArrayList<FPInfo> findAPKStatus(ArrayList<FPInfo> apks) {
		for (int i = 0; i < apks.size(); i++) {
			FPInfo fp_info = apks.get(i);
			if ((fp_info.apkStatus.compareTo(getString(R.string.backup)) == 0)) {
				if (versionCodeMap.containsKey(fp_info.pname)) {
					int versionCode = versionCodeMap.get(fp_info.pname);
					if (fp_info.versionCode == versionCode) {
						versionCodeMap.remove(fp_info.pname);
					} else if (fp_info.versionCode < versionCode) {
						apks.get(i).selected = true;
						apks.get(i).apkStatus = getString(R.string.duplicate);
						totalAPKsSize += fp_info.codeSize;
					}
				} else {
					apks.get(i).selected = true;
					apks.get(i).apkStatus = getString(R.string.duplicate);
					totalAPKsSize += fp_info.codeSize;
				}
			}
		}
		return apks;
	}

	/**
	 * An installed package resolves through getApplicationInfo; NameNotFoundException means it is
	 * not installed.
	 */
	public boolean isAppInstalled(String packageName) {
		try {
			getActivity().getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the package name from the archive and checks whether that package is installed; a
	 * missing or unreadable file or any exception gives false.
	 */
	public static boolean isAppInstalledGlobal(Context context, File apkFile) {
		FPInfo info = new FPInfo();
		boolean successfulLoad = apkFile.exists();
		try {
			if (successfulLoad) {
				String archiveFilePath = apkFile.getAbsolutePath();
				PackageManager pm = context.getPackageManager();
				PackageInfo apkInfo = pm.getPackageArchiveInfo(archiveFilePath,
						0);
				if (apkInfo != null) {
					apkInfo.applicationInfo.sourceDir = archiveFilePath;
					apkInfo.applicationInfo.publicSourceDir = archiveFilePath;
					try {
						context.getPackageManager().getApplicationInfo(
								apkInfo.packageName, 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the file directly and, if that fails, through the media store; returns whether
	 * either way succeeded.
	 */
	private boolean deleteApp(String filePath) {
		File apkFile = new File(filePath);
		boolean result = apkFile.delete();
		if (!result) {
			result = deleteViaContentProvider(getActivity(), filePath);
		}
		return result;
	}

	/**
	 * Builds a one-line description: type tag, path, child count for folders, last-modified date
	 * and time unless lastModified is 0, and the byte length for files. A missing path gives a
	 * "[DOES NOT EXIST]" line.
	 */
	private String getFileState(File myPath) {
		java.text.DateFormat df = android.text.format.DateFormat
				.getMediumDateFormat(getActivity());
		java.text.DateFormat tf = android.text.format.DateFormat
				.getTimeFormat(getActivity());
		String returnString = "";

		if (!myPath.exists()) {
			returnString = "[DOES NOT EXIST] " + myPath.getAbsolutePath();
		} else {
			StringBuilder fileDetails = new StringBuilder();
			if (myPath.isDirectory()) {
				fileDetails.append("[DIR] ");
			} else {
				fileDetails.append("[FILE] ");
			}
			fileDetails.append(myPath.getAbsolutePath());
			fileDetails.append(' ');
			if (myPath.isDirectory()) {
				String[] children = myPath.list();
				fileDetails.append(" Items: ");
				fileDetails.append(children == null ? 0 : children.length);
			}
			long lastModifiedDate = myPath.lastModified();
			if (lastModifiedDate != 0) {
				fileDetails.append(" Last Modified: ");
				fileDetails.append(df.format(lastModifiedDate));
				fileDetails.append(' ');
				fileDetails.append(tf.format(lastModifiedDate));
			}
			if (!myPath.isDirectory()) {
				fileDetails.append(" Size: " + myPath.length());
			}
			returnString = fileDetails.toString();
		}
		return returnString;
	}

	@SuppressLint("NewApi")
	public void updateTotalSize() {
		// The counter view belongs to the activity layout, so this must run on the UI thread while
		// the activity is attached.
		final TextView view = (TextView) getActivity().findViewById(
				R.id.totalSize);

		int value = Integer.parseInt(Dashboard.convert2BetterUnit(
				totalAPKsSize, "MB"));

		// On API 11 and later the number counts from the shown value to the new one; a "-"
		// placeholder counts as 0.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			int current = 0;
			if (view.getText().toString().equalsIgnoreCase("-")) {
				current = 0;
			} else {
				current = Integer.parseInt(view.getText().toString());
			}

			final ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(current, value);
			// Duration is half the difference plus 100 ms: going from 0 to 500 takes 350 ms, and
			// an unchanged value still takes 100 ms.
			animator.setDuration(Math.abs(((value - current) / 2)) + 100);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					view.setText(animation.getAnimatedValue() + "");
				}

			});
			animator.start();
		} else {
			view.setText(value + "");
		}
	}

	/**
	 * Callable from any thread: the message goes to messageHandler, which updates the views on its
	 * own thread. Code 10 shows a deleting status, 9 a scanning status.
	 */
	public void updateStatus(String msg, boolean isDeleting) {
		Message message = new Message();
		if (isDeleting) {
			message.what = 10;
		} else {
			message.what = 9;
		}
		message.obj = msg;
		messageHandler.sendMessage(message);
	}

	/**
	 * Collects FPInfo entries for matching files in the directory and below. A recurse of -1 or
	 * less descends without limit, since the value only moves further below -1; a positive value
	 * descends that many levels into folders.
	 */
	public Collection<FPInfo> listFiles(File directory,
										FilenameFilter[] filter, int recurse) {
		Vector<FPInfo> files = new Vector<FPInfo>();
		File[] entries = directory.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				for (FilenameFilter iFilter : filter) {
					// Non-matching names only feed the progress counter; matching files are
					// parsed, and each readable one is added and shown as progress.
					if (filter != null && !iFilter.accept(directory, entry.getName())) {
						fileCountStatus++;
						if (fileCountStatus == 20) {
							fileCountStatus = 0;
							if (appNewInstance) {
								updateStatus(entry.getAbsolutePath(), false);
							}
						}
					} else {
						if (userTerminatedOp)
							break;
						if (entry.isFile()) {
							FPInfo info = packageInfoFromApk(entry);
							if (info != null) {
								files.add(info);
								if (appNewInstance) {
									updateStatus(entry.getAbsolutePath(), false);
								}
							}
						}
					}
				}
				// Decrementing before the call and restoring after keeps the depth for the
				// remaining siblings unchanged.
				if (recurse <= -1 || recurse > 0 && entry.isDirectory()) {
					recurse--;
					files.addAll(listFiles(entry, filter, recurse));
					recurse++;
				}
			}
		}

		return files;
	}

	/**
	 * Finds or creates the media store row for the path, changes its media type, then deletes the
	 * row; true when at least one row was removed. Any Throwable gives false.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean deleteViaContentProvider(Context context,
												   String fullname) {
		boolean result = false;
		Uri uri = getFileUri(context, fullname);
		try {
			if (uri != null) {
				ContentResolver contentResolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
				contentResolver.update(uri, values, null, null);
				int i = contentResolver.delete(uri, null, null);
				if (i > 0)
					result = true;
			}
		} catch (Throwable e) {

		}
		return result;
	}

	/**
	 * Looks up the external files table for a row whose path equals the name exactly and returns
	 * its item URI. When no row exists one is inserted and its URI returned. Null when there is no
	 * resolver, the stored path differs, or anything throws.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Uri getFileUri(Context context, String fullname) {
		Uri contentUri = null;
		try {
			final ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = null;
			if (contentResolver == null)
				return null;
			contentUri = MediaStore.Files.getContentUri("external");
			cursor = contentResolver.query(contentUri, new String[]{
							MediaStore.Files.FileColumns._ID,
							MediaStore.Files.FileColumns.DATA,}, MediaStore.Files.FileColumns.DATA + " = ? ",
					new String[]{fullname}, MediaStore.Files.FileColumns._ID);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						int dataIdx = cursor
								.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						String fullPath = cursor.getString(dataIdx);
						if (!fullPath.equals(fullname)) {
							return null;
						}
						int idIdx = cursor
								.getColumnIndex(MediaStore.Files.FileColumns._ID);
						contentUri = MediaStore.Files.getContentUri(
								"external", cursor.getLong(idIdx));
					} else {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Files.FileColumns.DATA, fullname);
						contentUri = contentResolver.insert(MediaStore.Files
								.getContentUri("external"), values);
					}
				} catch (Throwable e) {
					contentUri = null;
				} finally {
					cursor.close();
				}
			}
		} catch (Throwable e) {
			contentUri = null;
		}
		return contentUri;
	}

	/**
	 * Lists storage volumes by reflection on StorageManager. Each volume path that exists as a
	 * directory is added with its total and usable space. It is marked mounted only when its state
	 * reads "mounted". If the reflection fails, the volumes gathered so far are returned, and
	 * callers fall back to the media store when the list is empty.
	 */
	private static ArrayList<StorageInfo> listAvaliableStorage(
			Context context) {
		ArrayList<StorageInfo> storages = new ArrayList<StorageInfo>();

        /*======Using StorageManager-Start======*/
		StorageManager sm = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		try {
			// Get a list of storage volumes (class StorageVolume[]) in the device
			Method storageVolumeClazzMethod = StorageManager.class.getMethod("getVolumeList");
			storageVolumeClazzMethod.setAccessible(true);

			Object[] storageVolumeClazzList = (Object[]) storageVolumeClazzMethod
					.invoke(sm);

			if (storageVolumeClazzList != null) {
				for (Object storageVolumeClazz : storageVolumeClazzList) {

					String path = (String) storageVolumeClazz.getClass().getMethod("getPath")
							.invoke(storageVolumeClazz);

					StorageInfo info = new StorageInfo(path);
					File file = new File(info.path);
					if (file.exists() && file.isDirectory()) {
						info.totalStorage = file.getTotalSpace();
						info.freeStorage = file.getUsableSpace();

						Method isRemovableMethod = storageVolumeClazz.getClass().getMethod(
								"isRemovable");
						String state = null;
						// A failed state or removable lookup still adds the volume, but it stays
						// unmounted and so is skipped by the scans.
						try {
							Method getVolumeStateMethod = StorageManager.class.getMethod(
									"getVolumeState", String.class);
							state = (String) getVolumeStateMethod.invoke(sm,
									info.path);
							if (state.compareToIgnoreCase("mounted") == 0) {
								info.mounted = true;
							}

							// Get whether the storage volume is removable or not
							boolean isRemovable = (Boolean) isRemovableMethod
									.invoke(storageVolumeClazz);
							info.isRemovable = isRemovable;

						} catch (Exception e) {
							e.printStackTrace();
						}
						storages.add(info);
					}
				}
			}
		} catch (NoSuchMethodException |IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
			ex.printStackTrace();
		}

		// The list is only read after this, so spare capacity is dropped.
		storages.trimToSize();
        /*======Using StorageManager-End======*/

		return storages;
	}

	/**
	 * One storage volume: path, mount state, removable flag, and total and usable bytes.
	 */
	static class StorageInfo {
		String path = "";
		boolean mounted = false;
		boolean isRemovable = false;
		long totalStorage;
		long freeStorage;

		public StorageInfo(String p) {
			path = p;
		}

		/**
		 * Writes one log line for the volume through the host activity's log.
		 */
		public void printInfo() {
			HomeActivity.appendLog(path + ", mounted = " + mounted
					+ ", isRemovable = " + isRemovable + ", Storage = "
					+ freeStorage + "/" + totalStorage);
		}
	}

	/**
	 * Created with the fragment and bound to that thread's looper, so every view change from scan
	 * threads and tasks happens here. Codes: 2 shows the list and hides the loader, 3 ends a scan,
	 * 4 only redraws the list, 9 shows scan progress, 10 shows delete progress.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case 2:
					itemsAdapter.itemsChanged(apps);
					try {
						customLoader.setVisibility(View.GONE);
					} catch (Exception e) {
					}
					((HomeActivity) getActivity())
							.setMyProgressBarVisibility(true);
					break;

				case 3:
					try {
						// Hands the latest scan list to the adapter, which copies it, then redraws
						// the menu.
						itemsAdapter.itemsChanged(apps);
						getActivity().supportInvalidateOptionsMenu();
						((HomeActivity) getActivity())
								.setMyProgressBarVisibility(false);
						if (appNewInstance) {
							try {
								customLoader.setVisibility(View.GONE);
							} catch (Exception e) {
							}
							// Clearing both flags lets the next refresh use the toolbar progress
							// bar and start a new scan.
							appNewInstance = false;
							refreshing = false;
						} else if (refreshing) {
							refreshing = false;
						}
					} catch (Exception exc) {
					}
					break;

				case 4:
					try {
						itemsAdapter.itemsChanged(apps);
					} catch (Exception exc) {
					}
					break;

				case 9:
					try {
						// The running total is redrawn with each scan step; if the views are gone
						// this throws, and the scan is then cancelled.
						statusTitle.setText(R.string.scanning_colon);
						status.setText(msg.obj.toString());
						updateTotalSize();
					} catch (Exception exc) {
						userTerminatedOp = true;
					}
					break;

				case 10:
					try {
						statusTitle.setText(R.string.deleting_colon);
						status.setText(msg.obj.toString());
					} catch (Exception exc) {
					}
					break;

			}
		}
	};

	/**
	 * Shows a short toast on any broadcast it receives.
	 */
	private class RefreshListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getActivity(),
					getString(R.string.clearing_cache),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Feeds the list rows. itemsChanged copies only the list, so the copy shares its FPInfo
	 * objects and selection changes made through either list show in both.
	 */
	public class ItemsAdapter extends BaseAdapter {
		ArrayList<FPInfo> items;
		Context context;
		private LayoutInflater vi;

		public ItemsAdapter(Context context, int textViewResourceId,
							ArrayList<FPInfo> items) {
			this.items = items;
			this.context = context;
			vi = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
							final ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = vi.inflate(R.layout.list_single_apk, null);
			}
			if (position < items.size()) {
				// Only the first row gets a top padding of 3 dp, rounded: at a density of 2.0 that
				// is 6.5, cut to 6 pixels.
				if (position == 0) {
					final float scale = getResources().getDisplayMetrics().density;
					int marginTop = (int) (3 * scale + 0.5f);
					v.setPadding(0, marginTop, 0, 0);
				} else {
					v.setPadding(0, 0, 0, 0);
				}

				FPInfo fp_info = items.get(position);

				ImageView appIcon = (ImageView) v.findViewById(R.id.icon);
				appIcon.setImageDrawable(fp_info.icon);

				TextView appName = (TextView) v.findViewById(R.id.appName);
				appName.setText(fp_info.appname);

				TextView installed = (TextView) v.findViewById(R.id.installed);
				if (fp_info.installed) {
					installed.setText(getString(R.string.installed_colon)
							+ getString(R.string.yes));
				} else {
					installed.setText(getString(R.string.installed_colon)
							+ getString(R.string.no));
				}

				TextView apkStatus = (TextView) v.findViewById(R.id.apkLoc);
				apkStatus.setText(fp_info.apkStatus);
				// The status color is chosen by comparing the shown text with each status string:
				// red for duplicate, orange for obsolete, green for backup.
				if (fp_info.apkStatus.equals(context
						.getString(R.string.duplicate))) {
					apkStatus.setTextColor(ContextCompat.getColor(
							context, R.color.apk_status_red));
				}
				if (fp_info.apkStatus.equals(context
						.getString(R.string.obsolete))) {
					apkStatus.setTextColor(ContextCompat.getColor(
							context, R.color.apk_status_orange));
				}
				if (fp_info.apkStatus
						.equals(context.getString(R.string.backup))) {
					apkStatus.setTextColor(ContextCompat.getColor(
							context, R.color.apk_status_green));
				}

				TextView size = (TextView) v.findViewById(R.id.size);
				size.setText(sizeToStr(fp_info.codeSize));

				CheckBox checkBox = (CheckBox) v
						.findViewById(R.id.multipleOption);
				// The checkbox always mirrors the entry's selected flag, since views are reused.
				checkBox.setChecked(fp_info.selected);
			}
			return v;
		}

		public int getCount() {
			return items.size();
		}

		public FPInfo getItem(int index) {
			return items.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public void itemsChanged(ArrayList<FPInfo> updatedList) {
			items = new ArrayList<FPInfo>(updatedList);
			notifyDataSetChanged();
		}

		/**
		 * Selects installed entries and clears the rest; sizes are added to the total, so the
		 * caller resets the total first.
		 */
		public void selectInstalledAPKs() {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).installed == true) {
					items.get(i).selected = true;
					totalAPKsSize += items.get(i).codeSize;
				} else {
					items.get(i).selected = false;
				}
			}
			itemsAdapter.notifyDataSetChanged();
		}

		/**
		 * Toggles between selecting every entry, with the total rebuilt from their sizes, and
		 * clearing every entry, with a total of 0.
		 */
		public void selectAllNone() {
			if (actionSelectAll) {
				totalAPKsSize = 0;
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = true;
					totalAPKsSize += items.get(i).codeSize;
				}
				itemsAdapter.itemsChanged(items);
				actionSelectAll = false;
			} else {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = false;
				}
				itemsAdapter.itemsChanged(items);
				actionSelectAll = true;
				totalAPKsSize = 0;
			}
		}

		/**
		 * Walks from the end so removing an entry does not shift the indexes still to be visited.
		 * Every selected entry is gone afterwards, so the total becomes 0.
		 */
		public void removeSelected() {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).selected == true) {
					items.remove(i);
				}
			}
			itemsAdapter.itemsChanged(items);
			totalAPKsSize = 0;
		}

		/**
		 * The size leaves the total only if the entry was selected, keeping the total equal to the
		 * selected sizes.
		 */
		public void remove(int position) {
			if (items.get(position).selected == true) {
				totalAPKsSize -= items.get(position).codeSize;
			}
			items.remove(position);
			itemsAdapter.itemsChanged(items);
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		public void addAll(ArrayList<FPInfo> apps) {
			items.addAll(apps);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Largest first; a null entry is treated as size 0.
	 */
	class AppSortBySizeDesc implements Comparator<FPInfo> {
		public int compare(FPInfo left, FPInfo right) {
			return left == null && right == null ? 0
					: left == null ? (int) (right.codeSize - 0) : right == null ? (int) (0 - left.codeSize)
					: (int) (right.codeSize - left.codeSize);
		}
	}

	/**
	 * Smallest first; a null entry is treated as size 0.
	 */
	class AppSortBySizeAsc implements Comparator<FPInfo> {
		public int compare(FPInfo left, FPInfo right) {
			return left == null && right == null ? 0
					: left == null ? (int) (0 - right.codeSize) : right == null ? (int) (left.codeSize - 0)
					: (int) (left.codeSize - right.codeSize);
		}
	}

	/**
	 * Reverse of the case-insensitive name order.
	 */
	class AppSortByNameDesc implements Comparator<FPInfo> {
		public int compare(FPInfo fp_info0, FPInfo fp_info1) {
			return fp_info1.appname.compareToIgnoreCase(fp_info0.appname);
		}
	}

	class AppSortByNameAsc implements Comparator<FPInfo> {
		public int compare(FPInfo fp_info0, FPInfo fp_info1) {
			return fp_info0.appname.compareToIgnoreCase(fp_info1.appname);
		}
	}

	/**
	 * Newest install date first, comparing the stored millisecond values through Date.
	 */
	class AppSortByDateDesc implements Comparator<FPInfo> {
		public int compare(FPInfo fp_info0, FPInfo fp_info1) {
			Date date0 = new Date(fp_info0.installDate);
			Date date1 = new Date(fp_info1.installDate);
			return date1.compareTo(date0);
		}
	}

	/**
	 * Oldest install date first.
	 */
	class AppSortByDateAsc implements Comparator<FPInfo> {
		public int compare(FPInfo fp_info0, FPInfo fp_info1) {
			Date date0 = new Date(fp_info0.installDate);
			Date date1 = new Date(fp_info1.installDate);
			return date0.compareTo(date1);
		}
	}

	/**
	 * Deletes the archive at one list position in the background, then removes that row on the UI
	 * thread.
	 */
	private class deleteSingleAPKTask extends AsyncTask<Integer, String, String> {

		int delIndex = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			deleting = true;
			((HomeActivity) getActivity())
					.setMyProgressBarVisibility(true);
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// The index is kept so onPostExecute removes the same row; if reading it fails,
				// delIndex stays -1 and no row is removed.
				delIndex = params[0];
				FPInfo info = itemsAdapter.getItem(delIndex);
				this.publishProgress(info.apkFilePath);
				deleteApp(info.apkFilePath);
			} catch (Exception exc) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// onProgressUpdate runs on the UI thread and posts the path as delete status.
			updateStatus(values[0], true);
		}

		@Override
		protected void onPostExecute(final String result) {
			try {
				((HomeActivity) getActivity())
						.setMyProgressBarVisibility(false);
				if (delIndex >= 0) {
					itemsAdapter.remove(delIndex);
				}
				updateStatus("Done!", true);
				updateTotalSize();
			} catch (Exception exc) {
			}
			deleting = false;
		}
	}

	class deleteSelectedAPksTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			deleting = true;
			((HomeActivity) getActivity())
					.setMyProgressBarVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Deletes every selected entry in the adapter's list, reporting each path first; the
			// rows are only removed in onPostExecute.
			try {
				for (int i = 0; i < itemsAdapter.getCount(); i++) {
					FPInfo info = itemsAdapter.getItem(i);
					if (info.selected) {
						publishProgress(info.apkFilePath);
						deleteApp(info.apkFilePath);
					}
				}
			} catch (Exception exc) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			updateStatus(values[0], true);
		}

		@Override
		protected void onPostExecute(final String result) {
			try {
				((HomeActivity) getActivity())
						.setMyProgressBarVisibility(false);
				// Drops the selected rows, which also zeroes the total, then opens the success
				// screen with a text extra.
				itemsAdapter.removeSelected();
				updateStatus("Done!", true);
				updateTotalSize();
				Intent intent = new Intent(getActivity(), Successful.class);
				intent.putExtra("text", "APKs Deleted");
				startActivity(intent);
			} catch (Exception exc) {
			}
			deleting = false;
		}
	}
}
