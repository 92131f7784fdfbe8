/*
 * Shows how many dialled, received and missed entries the device call log holds, and how many
 * contacts the contacts provider lists as frequently contacted, then deletes the categories the
 * user ticks. onResume starts two background count tasks that fill the per-category fields and add
 * the ticked ones into totalCallLogs. Each checkbox listener saves its choice in shared
 * preferences and adds or subtracts that category from the total. The Clear button starts one
 * clearCallLogTask per ticked category and counts them in clear_data_count. Each task zeroes its
 * category when done, and the last one to finish hides the progress bar and posts message 27 to
 * open the success screen.
 */
package com.tornerix.touchcleaner;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClearCallLogs extends Fragment {

	/**
	 * Number of load tasks finished since the last onResume; the progress bar is hidden when it
	 * reaches 2, one for the call log counts and one for the frequent contacts. It is static, so
	 * every instance of this fragment shares it.
	 */
	private static int data_count = 0;
	/**
	 * Number of clear tasks still running: raised once per ticked category when Clear is pressed
	 * and lowered once in each task's onPostExecute. For example, with three boxes ticked it goes
	 * 3, 2, 1, 0, and only the task that brings it to 0 ends the run.
	 */
	static int clear_data_count = 0;
	/** Set when a clear of the current run was refused, so no success is shown for it. */
	boolean clearFailed = false;
	/**
	 * SDK level read once; it gates the frequently-contacted row and its clear at API 16.
	 */
	private static int ANDROID_VERSION = Build.VERSION.SDK_INT;
	/**
	 * Marker value that clearCallLog compares against to send the work to clearFrequentsCall
	 * instead of deleting call log rows by TYPE.
	 */
	public static int CALL_FREQUENT_TYPE = 210;
	/**
	 * Rejected calls are counted as received by getCallLogCount and deleted together with received
	 * calls by clearCallLogTask.
	 */
	public static int REJECTED_CALLS = CallLog.Calls.REJECTED_TYPE;
	
	/**
	 * Per-category counts from the last load; totalCallLogs is the sum of the ticked ones. For
	 * example, with dialled 5, received 3 and missed 2, and only dialled and missed ticked, the
	 * total is 7.
	 */
	int totalCallLogs, dialedCallsCount, receivedCallsCount = 0, missedCallsCount, freqCalledCount = 0;

	private ProgressDialog progressDialog;
	private long processStartTime = 0;
	/**
	 * When message 27 arrives, opens the Successful screen with the text "Logs Cleared"; only the
	 * last finished clear task sends it, and only when no clear failed.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 27:

				Intent resultActivity = new Intent(ClearCallLogs.this
						.getActivity(), Successful.class);
				resultActivity.putExtra("text", "Logs Cleared");
				startActivity(resultActivity);
				break;
			}
		}

	};

	SharedPreferences prefs;

	/**
	 * Builds the four rows from one shared row layout, each with its own title, icon and checkbox.
	 * It restores the checkbox states (dialled, received and missed default to on; frequent
	 * defaults to off) and wires the listeners. Counts are not loaded here; onResume loads them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		((HomeActivity) getActivity()).updateCurrItem(4);

		// The toolbar's back icon hands control to the host activity's back handling.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((HomeActivity) getActivity()).onBackPressed();
			}
		});

		View root = inflater.inflate(R.layout.call_layout, null);

		final LinearLayout dialledCallLayout = (LinearLayout) root
				.findViewById(R.id.dialledCallLayout);
		final LinearLayout receivedCallLayout = (LinearLayout) root
				.findViewById(R.id.receivedCallLayout);
		final LinearLayout missedCallLayout = (LinearLayout) root
				.findViewById(R.id.missedCallLayout);
		final LinearLayout freqCallLayout = (LinearLayout) root
				.findViewById(R.id.freqCallLayout);

		((TextView) dialledCallLayout.findViewById(R.id.title))
				.setText(R.string.dialled_call);
		((TextView) receivedCallLayout.findViewById(R.id.title))
				.setText(R.string.received_call);
		((TextView) missedCallLayout.findViewById(R.id.title))
				.setText(R.string.missed_call);
		((TextView) freqCallLayout.findViewById(R.id.title))
				.setText(R.string.frequently_called);

		((ImageView) dialledCallLayout.findViewById(R.id.icon))
				.setImageResource(R.drawable.dialed_calls);
		((ImageView) receivedCallLayout.findViewById(R.id.icon))
				.setImageResource(R.drawable.received_calls);
		((ImageView) missedCallLayout.findViewById(R.id.icon))
				.setImageResource(R.drawable.missed_calls);
		((ImageView) freqCallLayout.findViewById(R.id.icon))
				.setImageResource(R.drawable.freq_called);

		// Every row uses the same chkBox id, so each lookup is scoped to its own row layout.
		final CheckBox chkDialled = (CheckBox) dialledCallLayout
				.findViewById(R.id.chkBox);
		final CheckBox chkReceived = (CheckBox) receivedCallLayout
				.findViewById(R.id.chkBox);
		final CheckBox chkMissed = (CheckBox) missedCallLayout
				.findViewById(R.id.chkBox);
		final CheckBox chkFreqCall = (CheckBox) freqCallLayout
				.findViewById(R.id.chkBox);

		// Boxes are set before their listeners are attached, so restoring them does not change
		// totalCallLogs.
		prefs = getActivity().getSharedPreferences("ClearCallLogsSettings",
				Context.MODE_PRIVATE);
		chkDialled.setChecked(prefs.getBoolean("dialled", true));
		chkReceived.setChecked(prefs.getBoolean("received", true));
		chkMissed.setChecked(prefs.getBoolean("missed", true));

		// The contacts frequent and delete_usage URIs are only used from API 16. Below that, the
		// row is hidden and its box unchecked, so Clear never starts a "frequently" task.
		if (ANDROID_VERSION >= 16) { // enable freq call checkbox for API 16
										// & above
			chkFreqCall.setVisibility(CheckBox.VISIBLE);
			chkFreqCall.setChecked(prefs.getBoolean("freqcall", false));
		} else {
			freqCallLayout.setVisibility(LinearLayout.GONE);
			chkFreqCall.setChecked(false);
		}

		// Saves the choice at once and moves the total by this category's count. For example, with
		// a total of 7 and 5 dialled, unticking dialled gives 2. Before the counts load, the field
		// is still 0, so the total does not move.
		chkDialled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// store users preference in shared preference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dialled", isChecked);
				editor.commit();

				if (isChecked)
					totalCallLogs += dialedCallsCount;
				else
					totalCallLogs -= dialedCallsCount;

				updateTotalCallLogs();

			}
		});

		chkReceived.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// store users preference in shared preference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("received", isChecked);
				editor.commit();

				if (isChecked)
					totalCallLogs += receivedCallsCount;
				else
					totalCallLogs -= receivedCallsCount;

				updateTotalCallLogs();
			}
		});

		chkMissed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// store users preference in shared preference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("missed", isChecked);
				editor.commit();

				if (isChecked)
					totalCallLogs += missedCallsCount;
				else
					totalCallLogs -= missedCallsCount;

				updateTotalCallLogs();
			}
		});

		chkFreqCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// store users preference in shared preference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("freqcall", isChecked);
				editor.commit();

				if (isChecked)
					totalCallLogs += freqCalledCount;
				else
					totalCallLogs -= freqCalledCount;

				updateTotalCallLogs();
			}
		});

		// Starts one background delete per ticked category.
		Button bnClear = (Button) root.findViewById(R.id.clear_call_logs_button);
		bnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A tap while a clear still runs is ignored, so its tasks are counted to the end.
				if (clear_data_count > 0)
					return;
				clear_data_count = 0; // initialize data count each time user
										// presses 'Clear' button
				clearFailed = false;

				// Each category is counted before its task starts. onPostExecute runs on the main
				// thread, which is busy in this handler, so no task can lower the counter until
				// every task has been counted.
				if (chkDialled.isChecked()) {
					clear_data_count++;
					// From API 11, executeOnExecutor with the thread pool lets the deletes run
					// side by side; below that, plain execute() is used.
					if (Build.VERSION.SDK_INT >= 11) {
						// will run concurrently with other tasks
						new clearCallLogTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"dialled");
					} else {
						new clearCallLogTask().execute("dialled");
					}
				}
				if (chkReceived.isChecked()) {
					clear_data_count++;
					if (Build.VERSION.SDK_INT >= 11) {
						// will run concurrently with other tasks
						new clearCallLogTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"received");
					} else {
						new clearCallLogTask().execute("received");
					}
				}
				if (chkMissed.isChecked()) {
					clear_data_count++;
					if (Build.VERSION.SDK_INT >= 11) {
						// will run concurrently with other tasks
						new clearCallLogTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"missed");
					} else {
						new clearCallLogTask().execute("missed");
					}
				}
				if (chkFreqCall.isChecked()) {
					clear_data_count++;
					if (Build.VERSION.SDK_INT >= 11) {
						// will run concurrently with other tasks
						new clearCallLogTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"frequently");
					} else {
						new clearCallLogTask().execute("frequently");
					}
				}
				
				// With no box ticked, no task starts and the progress bar stays hidden.
				if(clear_data_count > 0)
					((HomeActivity)getActivity()).setMyProgressBarVisibility(true);

			}
		});

		// Tapping anywhere on a row toggles its checkbox, which fires the same listener as tapping
		// the box itself.
		dialledCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chkDialled.setChecked(!chkDialled.isChecked());
			}
		});

		receivedCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chkReceived.setChecked(!chkReceived.isChecked());

			}
		});

		missedCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chkMissed.setChecked(!chkMissed.isChecked());

			}
		});

		freqCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chkFreqCall.setChecked(!chkFreqCall.isChecked());

			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both counters are reset before new loads start; the total is rebuilt from the ticked
		// boxes as each load result arrives.
		data_count = 0;
		((HomeActivity)getActivity()).setMyProgressBarVisibility(true);
		totalCallLogs = 0;
		if (Build.VERSION.SDK_INT >= 11) {
			// will run concurrently with other tasks
			new getCallLogCountTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new getCallLogCountTask().execute();
		}

		// The frequent-contacts load only runs from API 16. Below that, data_count is raised here,
		// so the call log task alone brings it to 2.
		if (ANDROID_VERSION >= 16) { // enable freq call checkbox for API 16
										// & above
			if (Build.VERSION.SDK_INT >= 11) {
				// will run concurrently with other tasks
				new getFrequentlyCalledTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new getFrequentlyCalledTask().execute();
			}
		} else
			data_count++; // increase data count by 1 below API 16

	}

	/**
	 * Counts call log rows by TYPE and returns them as {dialled, received, missed}; received
	 * includes rejected calls, and other types are skipped. For example, rows typed incoming,
	 * incoming, outgoing, missed and rejected give {1, 3, 1}. Any exception, such as a null cursor
	 * or a refused permission, is caught, and the counts tallied so far are returned; the cursor
	 * is closed in finally.
	 */
	public Integer[] getCallLogCount() {
		// Columns to grab
		String[] projection = { CallLog.Calls.TYPE };
		Uri allCalls = CallLog.Calls.CONTENT_URI;

		Cursor c = null;
		int dialedCallsCount = 0, missedCallsCount = 0, receivedCalls = 0;

		try {
			ContentResolver contentResolver = getActivity()
					.getContentResolver();
			c = contentResolver.query(allCalls, projection, null, null,
					CallLog.Calls.DATE + " DESC");
			while (c.moveToNext()) {
				int type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
				if (type == CallLog.Calls.INCOMING_TYPE
						|| type == REJECTED_CALLS)
					receivedCalls++;
				else if (type == CallLog.Calls.OUTGOING_TYPE)
					dialedCallsCount++;
				else if (type == CallLog.Calls.MISSED_TYPE)
					missedCallsCount++;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return new Integer[] { dialedCallsCount, receivedCalls, missedCallsCount };

	}

	/**
	 * Counts the contacts in the Contacts "frequent" listing that are not starred and were
	 * contacted at least once. Any exception, including a null cursor, gives 0.
	 */
	public int getFrequentlyCalled() {
		int totalCount = 0;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "frequent");
			String SELECTION = "starred=? and last_time_contacted>?";
			// Binds starred=0 and last_time_contacted>0.
			String[] selectionArgs = new String[] { "0", "0" };
			ContentResolver contentResolver = getActivity()
					.getContentResolver();
			Cursor c = contentResolver.query(uri, null, SELECTION,
					selectionArgs, null);
			totalCount = c.getCount();
			c.close();
		} catch (Exception e) {
		}

		return totalCount;
	}

	/**
	 * Deletes every call log row whose TYPE equals tableNumber and returns the number of rows
	 * deleted, -1 on failure, or 0 for CALL_FREQUENT_TYPE.
	 */
	public static int clearCallLog(int tableNumber, Context context) {
		int rowsDeleted = 0;
		if (tableNumber == CALL_FREQUENT_TYPE) {
			clearFrequentsCall(context);
		} else {
			String where = CallLog.Calls.TYPE + " = ?";
			// The TYPE constant is bound as a string argument to the single placeholder.
			String[] args = { tableNumber + "" };
			Uri callContentUri = CallLog.Calls.CONTENT_URI;

			try {
				ContentResolver contentResolver = context
						.getContentResolver();
				rowsDeleted = contentResolver.delete(callContentUri, where,
						args);
			} catch (Exception ex) {
				// -1 lets callers tell a refused delete apart from a delete that matched 0 rows.
				rowsDeleted = -1;
			}
		}
		return rowsDeleted;
	}

	/**
	 * Clears the contacts' usage data; only done from API 16 onwards.
	 * 
	 * @return always 0
	 */
	public static int clearFrequentsCall(Context context) {

        if (ANDROID_VERSION >= 16) {
            try {
                // Deleting through the delete_usage path of the Contacts URI clears the contacts'
                // usage data. Exceptions are swallowed, and the method returns 0 either way.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "delete_usage");
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
            }
        }
        return 0;
    }

	/**
	 * Hides the progress bar in case a load or clear was still showing it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
	}

	/**
	 * Animates the total TextView from the number it currently shows to totalCallLogs over 500 ms.
	 * A "-" placeholder counts as 0, so a first load of 12 counts up from 0 to 12, and a later
	 * clear down to 7 counts down from 12. The NewApi warning is suppressed because ValueAnimator
	 * is only reached behind the API 11 check; below API 11 the text is set directly.
	 */
	@SuppressLint("NewApi")
	public void updateTotalCallLogs() {

		final TextView view = (TextView) getActivity().findViewById(
				R.id.callLogsValue);

		int endValue = totalCallLogs;

		if (Build.VERSION.SDK_INT >= 11) {
			int startValue = 0;
			if (view.getText().toString().equalsIgnoreCase("-"))
				startValue = 0;
			else
				startValue = Integer.parseInt(view.getText().toString());

			ValueAnimator animator = new ValueAnimator();
			animator.setObjectValues(startValue, endValue);
			animator.setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					view.setText("" + animation.getAnimatedValue());
				}
			});

			animator.start();
		} else {
			view.setText("" + endValue);
		}
	}

	/**
	 * Turns a category name into call log deletes off the main thread and returns the name on
	 * success, or "failed" when the TYPE delete returned -1. For "received", rejected rows are
	 * deleted first and incoming rows afterwards.
	 */
	class clearCallLogTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String callLogType = arg0[0];
			int type = 0;

			// call log for dialed calls
			if (callLogType.equals("dialled")) {
				// The same types that getCallLogCount counts.
				type = CallLog.Calls.OUTGOING_TYPE;
			}
			// call log for received calls
			else if (callLogType.equals("received")) {
				type = CallLog.Calls.INCOMING_TYPE;
				clearCallLog(REJECTED_CALLS, getActivity());
			}
			// call log for missed calls
			else if (callLogType.equals("missed")) {
				type = CallLog.Calls.MISSED_TYPE;
			} else if (callLogType.equals("frequently")) {
				clearFrequentsCall(getActivity());
				// clearFrequentsCall always returns 0, so the name is returned without any failure
				// check.
				return callLogType;
			}

			// A refused delete leaves the category's count as it was.
			return clearCallLog(type, getActivity()) < 0 ? "failed" : callLogType;
		}

		/**
		 * Runs on the main thread. For a category name, it sets that row's count to "0", subtracts
		 * the old count from the total and zeroes the field; for example, a total of 10 with 4
		 * missed becomes 6. "failed" leaves all counts as they were and marks the run so no
		 * success screen opens.
		 */
		@Override
		protected void onPostExecute(String result) {

			// The screen was left while clearing: only the count of running clears is kept.
			if (getActivity() == null) {
				clear_data_count--;
				return;
			}
			if (result.equals("dialled")) {
				LinearLayout dialledCallLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.dialledCallLayout);
				((TextView) dialledCallLayout.findViewById(R.id.count))
						.setText("0");
				totalCallLogs -= dialedCallsCount;
				dialedCallsCount = 0;
			} else if (result.equals("received")) {
				LinearLayout receivedCallLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.receivedCallLayout);
				((TextView) receivedCallLayout.findViewById(R.id.count))
						.setText("0");
				totalCallLogs -= receivedCallsCount;
				receivedCallsCount = 0;
			} else if (result.equals("missed")) {
				LinearLayout missedCallLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.missedCallLayout);
				((TextView) missedCallLayout.findViewById(R.id.count))
						.setText("0");
				totalCallLogs -= missedCallsCount;
				missedCallsCount = 0;
			} else if (result.equals("frequently")) {
				LinearLayout freqCallLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.freqCallLayout);
				((TextView) freqCallLayout.findViewById(R.id.count))
						.setText("0");
				totalCallLogs -= freqCalledCount;
				freqCalledCount = 0;
			} else if (result.equals("failed")) {
				clearFailed = true;
			}

			// The total is refreshed after every finished task, so it drops step by step as the
			// categories clear.
			updateTotalCallLogs();

			clear_data_count--; // one clear task fewer still running
			
			// Only the last clear task to finish hides the progress bar and, unless a clear was
			// refused, opens the result screen.
			if(clear_data_count <= 0)
				try {
					((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
					if (!clearFailed)
						messageHandler.sendEmptyMessage(27);
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Loads the three call log counts in the background, then writes them into the rows. It adds
	 * the ticked ones to totalCallLogs and counts itself toward data_count.
	 */
	private class getCallLogCountTask extends
			AsyncTask<String, Void, Integer[]> {

		@Override
		protected Integer[] doInBackground(String... arg0) {
			return getCallLogCount();
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			// Any exception here, such as the fragment having no activity, is caught. In that case
			// data_count is not raised and the progress bar stays visible.
			try {
				final LinearLayout dialledLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.dialledCallLayout);
				final LinearLayout receivedLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.receivedCallLayout);
				final LinearLayout missedLayout = (LinearLayout) ClearCallLogs.this
						.getActivity().findViewById(R.id.missedCallLayout);

				final CheckBox chkDialled = (CheckBox) dialledLayout
						.findViewById(R.id.chkBox);
				final CheckBox chkReceived = (CheckBox) receivedLayout
						.findViewById(R.id.chkBox);
				final CheckBox chkMissed = (CheckBox) missedLayout
						.findViewById(R.id.chkBox);

				TextView dialledCallCount = (TextView) dialledLayout
						.findViewById(R.id.count);
				TextView receivedCallCount = (TextView) receivedLayout
						.findViewById(R.id.count);
				TextView missedCallCount = (TextView) missedLayout
						.findViewById(R.id.count);

				dialledCallCount.setText("" + result[0]);
				receivedCallCount.setText("" + result[1]);
				missedCallCount.setText("" + result[2]);

				dialedCallsCount = result[0];
				receivedCallsCount = result[1];
				missedCallsCount = result[2];

				if (chkDialled.isChecked())
					totalCallLogs += dialedCallsCount;
				if (chkReceived.isChecked())
					totalCallLogs += receivedCallsCount;
				if (chkMissed.isChecked())
					totalCallLogs += missedCallsCount;

				updateTotalCallLogs();
				
				data_count++;
				if(data_count == 2)
					((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the frequent-contacts count in the background and shows it in its row. It adds the
	 * count to the total only when that row's box is ticked.
	 */
	private class getFrequentlyCalledTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			return getFrequentlyCalled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
            final LinearLayout freqCalledLayout = (LinearLayout) ClearCallLogs.this.getActivity().findViewById(R.id.freqCallLayout);

            final CheckBox chkFreqCall = (CheckBox) freqCalledLayout.findViewById(R.id.chkBox);

            TextView freqCalledText = (TextView) freqCalledLayout.findViewById(R.id.count);

            freqCalledText.setText("" + result);

            freqCalledCount = result;

            // The total is only re-animated when it actually changed, which is when the box is
            // ticked.
            if (chkFreqCall.isChecked()) {
                totalCallLogs += freqCalledCount;

                updateTotalCallLogs();
            }
			
			// Whichever of the two load tasks finishes second brings the count to 2 and hides the
			// progress bar.
			data_count++;
			if(data_count == 2)
				((HomeActivity)getActivity()).setMyProgressBarVisibility(false);
			} catch (Exception e) {
			}
		}
	}

}
