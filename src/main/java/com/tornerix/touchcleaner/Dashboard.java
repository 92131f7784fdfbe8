/*
 * Drives the cleaner's home screen: six buttons and two tappable panels switch the host
 * HomeActivity to a drawer item, and a donut chart with labels shows RAM and internal storage use.
 * onCreateView builds the views and the chart's three series, then posts a size reading that
 * reaches messageHandler as message 1 to resize the chart. While the fragment is resumed,
 * mStatusChecker reads memory and storage figures into shared fields and sends message 2, which
 * turns them into text and percentages. Totals and their units are read once and cached; only the
 * available amounts are refreshed every ten seconds.
 */
package com.tornerix.touchcleaner;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.a.l;
import com.hookedonplay.decoviewlib.a.q;
import com.hookedonplay.decoviewlib.b.a;

public class Dashboard extends Fragment implements View.OnClickListener {
	
	public static final String SHOW_1_TOUCH_CLEAN = "show1TouchClean";
	
	private Button clear_apps_cahce_it, clear_call_logs_it, delete_messages_it, touch_cleaner_it, ram_cleaner_it, obsolete_apks_it;
	private Button upgrade2pro;
	TextView tvRAMPercent, tvRAMText, tvStoragePercent, tvStorageText;
	DecoView arcView;
	/**
	 * These are only defaults; onCreateView replaces both with the arc_total_width and
	 * arc_data_width dimension values, read as dp floats.
	 */
	float mTotalWidth = 24f, mDataWidth = 16f;
	int mSeriesRAMIndex, mSeriesStorageIndex;
	final int fadeDuration = 2000;

	int arcViewContainerHeight = 0, arcViewContainerWidth = 0;
	/**
	 * A zero in totalRAM or totalStorage means that total has not been read yet; the getters fill
	 * it once and then keep it, along with its unit and text.
	 */
	long availRAM = 0, totalRAM = 0, availStorage = 0, totalStorage = 0;
	String RAMUnit,storageUnit,totalRAMTxt,totalStorageTxt;
	
	//Runnable to refresh data from RAM/Storage
	Handler mHandler;
	int mInterval = 10000; //the runnable repeats every 10 seconds
	Runnable mStatusChecker;
	
	public static final long forceProcessingTime = 1000 * 10;
	
	/**
	 * The runnable reads both figures, asks messageHandler to redraw them, then posts itself again
	 * on mHandler, so a single call keeps a loop going until the pending post is removed.
	 */
	public Dashboard() {
		super();
		mStatusChecker = new Runnable() {
		    @Override 
		    public void run() {
		        try {
		            getRAMData();
		            getInternalMemoryData();
		            messageHandler.sendEmptyMessage(2);
		        } finally {
		            // always reschedule, even if the update throws an exception
		            mHandler.postDelayed(mStatusChecker, mInterval);
		        }
		    }
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((HomeActivity) getActivity()).updateCurrItem(0);
		
		Toolbar toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));
		toolbar.setNavigationIcon(R.drawable.ic_ab_drawer);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeActivity) getActivity()).openDrawer();
			}
		});
		
		// The dimension resources are resolved as raw floats and are not converted to pixels here;
		// getDimension does that when the series are built.
		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.arc_total_width, outValue, true);
		mTotalWidth = outValue.getFloat();
		TypedValue outValue1 = new TypedValue();
		getResources().getValue(R.dimen.arc_data_width, outValue1, true);
		mDataWidth = outValue1.getFloat();
		
		View view = inflater.inflate(R.layout.dashboard, null);
		
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");
		
		clear_apps_cahce_it = (Button) view.findViewById(R.id.clear_apps_cache_it);
		clear_call_logs_it = (Button) view.findViewById(R.id.clear_call_logs_it);
		delete_messages_it = (Button) view.findViewById(R.id.delete_messages_it);
		touch_cleaner_it = (Button) view.findViewById(R.id.touch_cleaner_it);
		ram_cleaner_it = (Button) view.findViewById(R.id.ram_cleaner_it);
		obsolete_apks_it = (Button) view.findViewById(R.id.obsolete_apks_it);
		
		clear_apps_cahce_it.setTypeface(type);
		clear_call_logs_it.setTypeface(type);
		delete_messages_it.setTypeface(type);
		touch_cleaner_it.setTypeface(type);
		ram_cleaner_it.setTypeface(type);
		obsolete_apks_it.setTypeface(type);
		
		// All six buttons share this fragment's onClick, which tells them apart by reference.
		clear_apps_cahce_it.setOnClickListener(this);
		clear_call_logs_it.setOnClickListener(this);
		delete_messages_it.setOnClickListener(this);
		touch_cleaner_it.setOnClickListener(this);
		ram_cleaner_it.setOnClickListener(this);
		obsolete_apks_it.setOnClickListener(this);
		
		tvRAMPercent = (TextView) view.findViewById(R.id.tvRAMPercent);
		tvRAMText = (TextView) view.findViewById(R.id.tvRAMText);
		tvStoragePercent = (TextView) view.findViewById(R.id.tvStoragePercent);
		tvStorageText = (TextView) view.findViewById(R.id.tvStorageText);
		final RelativeLayout storageLayout = (RelativeLayout) view.findViewById(R.id.storageLayout);
		final RelativeLayout ramLayout = (RelativeLayout) view.findViewById(R.id.ramLayout);
		
		// Tapping the storage panel or the RAM panel opens the same drawer items as the app-cache
		// and RAM-cleaner buttons, 1 and 2.
		storageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).selectItem(1); //storage cleaner
			}
		});
		
		ramLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).selectItem(2); //ram cleaner
			}
		});
		
		//<--Initialize DecoView arc
		
		arcView = (DecoView) view.findViewById(R.id.dynamicArcView);

		arcView.a(260, 0);

		// The grey back series uses the full mTotalWidth, while both data series use mDataWidth,
		// each converted from dp to pixels.
		q seriesItemBack = new q.a(Color.argb(255, 228, 228, 228))
		        .a(0, 100, 100)
		        .a(false)
		        .a(getDimension(mTotalWidth))
		        .a(q.b.STYLE_DONUT)
		        .a();
		int backIndex = arcView.a(seriesItemBack);

		// This is the gap between the full width and the data width, in pixels. The RAM series
		// gets it as a negative point and the storage series as a positive one; for example,
		// widths of 24 and 16 give 8 dp.
		float trackWidth = getDimension(mTotalWidth-mDataWidth);
		q seriesItem1 = new q.a(getResources().getColor(R.color.series_ram_color))
		        .a(0, 100, 0)
		        .a(false)
		        .a(getDimension(mDataWidth))
		        .a(new PointF(-trackWidth, -trackWidth))
		        .b(false)
		        .c(true)
		        .a(q.b.STYLE_DONUT)
		        .a();
		// The returned index is kept so that message 2 can address the RAM series; the storage
		// index below is used the same way.
		mSeriesRAMIndex = arcView.a(seriesItem1);

		q seriesItem2 = new q.a(getResources().getColor(R.color.series_storage_color))
		        .a(0, 100, 0)
		        .a(false)
		        .c(true)
		        .a(getDimension(mDataWidth))
		        .a(new PointF(trackWidth, trackWidth))
		        .a();
		mSeriesStorageIndex = arcView.a(seriesItem2);

		arcView.a(new a.a_2(l.a.EFFECT_SPIRAL_OUT_FILL)
		        .a(backIndex)
		        .b(0).a());
		arcView.a(new a.a_2(l.a.EFFECT_SPIRAL_OUT)
		        .a(mSeriesRAMIndex)
		        .b(0)
		        .a(0L)
		        .a());
		arcView.a(new a.a_2(l.a.EFFECT_SPIRAL_OUT)
		        .a(mSeriesStorageIndex)
		        .b(0)
		        .a(0L)
		        .a());

		
		//-->
		

		final LinearLayout arcViewContainer = (LinearLayout) view.findViewById(R.id.dynamicArcViewContainer);
		// Posting defers the read until the returned view is attached and laid out, so the height
		// and width are not the zeros they still hold here.
		arcViewContainer.post(new Runnable() {
			@Override
			public void run() {
				arcViewContainerHeight = arcViewContainer.getHeight();
				arcViewContainerWidth = arcViewContainer.getWidth();
				messageHandler.sendEmptyMessage(1); //message to change circular graph size
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps each button to a drawer position: app cache 1, RAM 2, messages 3, call logs 4, obsolete
	 * APKs 5, touch cleaner 6. Clicks that arrive while the fragment has no activity are ignored.
	 */
	@Override
	public void onClick(View v) {
		HomeActivity activity = (HomeActivity) getActivity();
	    if(activity != null){
			if (v == clear_apps_cahce_it) {
				activity.selectItem(1); //item 1 from navigation drawer
			} else if (v == ram_cleaner_it) {
				activity.selectItem(2);
			} else if (v == delete_messages_it) {
				activity.selectItem(3);
			} else if (v == clear_call_logs_it) {
				activity.selectItem(4);
			} else if (v == obsolete_apks_it) {
				activity.selectItem(5);
			} else if (v == touch_cleaner_it) {
				activity.selectItem(6);
			} else if(v == upgrade2pro) {
				HomeActivity.openProApp(getActivity());
			} 
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The handler must exist before the first run, because mStatusChecker reschedules itself
		// through mHandler.
		mHandler = new Handler(); //for ram usage
		startRepeatingTask();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending post ends the refresh loop while the fragment is paused; onResume
		// starts a new one.
		stopRepeatingTask();
	}
	
	/**
	 * Converts dp to pixels using the screen density; for example, 16 dp at a density of 2 gives
	 * 32 px.
	 */
	protected float getDimension(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Available RAM is refreshed on every call, but the total, its unit and its text are computed
	 * only while totalRAM is still zero. From API 16 MemoryInfo supplies the total; otherwise
	 * RAMCleaner.getTotalMemory does. Any exception, such as having no activity, sets availRAM to
	 * zero.
	 */
	@SuppressLint("NewApi")
	final void getRAMData() {
		try {
			ActivityManager actManager = (ActivityManager) getActivity().getSystemService(getActivity().ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	        actManager.getMemoryInfo(memInfo);
	        availRAM = memInfo.availMem;
	        
	        if (totalRAM==0) {
		    	if (Build.VERSION.SDK_INT >= 16) 
		    		totalRAM =  memInfo.totalMem;
		    	else
		    		totalRAM = RAMCleaner.getTotalMemory();
	        RAMUnit = getDataSizeUnit(totalRAM);
	        
	        totalRAMTxt = convert2BetterUnit(totalRAM,RAMUnit);
	        
	        }
		} catch (Exception ex) {
			availRAM = 0;
		}
	}
	
	/**
	 * Reads the data partition through StatFs. The block size is held in a long, so block count
	 * times size is computed in long arithmetic and cannot overflow an int on large partitions.
	 * The total is fixed on the first call, and free space is refreshed each time.
	 */
	@SuppressWarnings("deprecation")
	public void getInternalMemoryData() {
		StatFs iStat = new StatFs(Environment.getDataDirectory().getPath());
		long b = iStat.getBlockSize();
		if (totalStorage==0) {
			totalStorage = (iStat.getBlockCount() * b);
			storageUnit = getDataSizeUnit(totalStorage);
			totalStorageTxt = convert2BetterUnit(totalStorage,storageUnit);
		}
		availStorage = (iStat.getAvailableBlocks() *
		                      b);
	}

	/**
	 * Units are compared with ==, which matches the literals getDataSizeUnit returns. KB and MB
	 * values are rounded to whole numbers, so 536870912 bytes in MB gives "512". GB keeps two
	 * decimals: 2147483648 / 10737418.24 = 200, which divided by 100 gives "2.0". B and unknown
	 * units give "0".
	 */
	public static String convert2BetterUnit(long data, String unit) {
		String sTmp = "0";
		if (unit=="B") sTmp = "0";
		else if (unit=="KB") sTmp = "" + Math.round(data/1024.0);
		else if (unit=="MB") sTmp = "" + Math.round(data/1048576.0);
		else if (unit=="GB") sTmp = "" + ((double)Math.round(data/10737418.24))/100.0;
		
		return sTmp;
	}
	
	/**
	 * Picks the largest binary unit the size reaches: below 1024 is B, below 1024² is KB, below
	 * 1024³ is MB, and anything else is GB.
	 */
	public String getDataSizeUnit(long size) {
		if (size < 1024) {
			return "B";
		} else if (size < 1048576) {
			return "KB";
		} else if (size < 1073741824) {
			return "MB";
		} else  
			return "GB";
	}

	/**
	 * Created along with the fragment, so messages run on the looper of the thread that built it.
	 * Message 1 resizes the chart; message 2 refreshes the labels and arcs from the cached fields.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Takes 90% of the container height and caps it at 80%, so a 500 px container
				// gives 450 and then 400.
				int height = arcViewContainerHeight * 90 / 100;
				if (height > arcViewContainerHeight * 80/100) height = arcViewContainerHeight * 80/100;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				arcView.setLayoutParams(params);
				break;
			case 2:
				// The percentage uses long integer division before rounding, so 1999 used out of
				// 3000 gives 66, not 67.
				long temp = totalRAM - availRAM;
				int usagePercent = Math.round(temp*100/totalRAM);
				// The used amount is shown in the total's unit; for example, 1610612736 used of
				// 3221225472 gives "1.5/3.0 GB".
				tvRAMText.setText(convert2BetterUnit(temp, RAMUnit) + "/" + totalRAMTxt + " " + RAMUnit);
				tvRAMPercent.setText(usagePercent + "%");
				temp = totalStorage - availStorage;
				int storagePercent = Math.round(temp*100/totalStorage);
				tvStorageText.setText(convert2BetterUnit(temp,storageUnit)+ "/" + totalStorageTxt + " " + storageUnit);
				tvStoragePercent.setText(storagePercent + "%");
				
				// Each percentage is paired with the series index saved in onCreateView, storage
				// first, then RAM.
				arcView.a(new a.a_2(storagePercent).a(mSeriesStorageIndex).a(100L).b(1500).a());
				arcView.a(new a.a_2(usagePercent).a(mSeriesRAMIndex).a(100L).b(1500).a());

				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs one refresh at once on the calling thread; from then on the runnable keeps repeating.
	 */
	void startRepeatingTask() {
	    mStatusChecker.run(); 
	}

	void stopRepeatingTask() {
	    mHandler.removeCallbacks(mStatusChecker);
	}
}
