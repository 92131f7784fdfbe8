package com.tornerix.touchcleaner;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

/**
 * Displays a themed rate me dialog.
 */
public class RateMe extends Dialog implements View.OnClickListener {

	/**
	 * Default number of launches before prompting for the first time
	 */
	private int mMinLaunchesUntilInitialPrompt = 3;

	/**
	 * Default number of days before prompting for the first time
	 */
	private int mMinDaysUntilInitialPrompt = 3;

	/**
	 * Default number of launches before prompting again (after initial)
	 */
	private int mMinLaunchesUntilNextPrompt = 7;

	/**
	 * Default number of days before prompting again (after initial)
	 */
	private int mMinDaysUntilNextPrompt = 7;

	/** Preferences to use */
	private SharedPreferences mPreferences;

	// Buttons

	Button btnNow;
	Button btnLater;
	Button btnNever;

	public RateMe(Context context) {
		super(context);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(R.layout.rateme);
		// Set the width to MATCH_PARENT

		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// A transparent window lets the layout's own background show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Set preferences to use
		mPreferences = context.getSharedPreferences(PREF.NAME, Context.MODE_PRIVATE);

		// Buttons
		btnNow = (Button) findViewById(R.id.btnNow);
		btnNow.setOnClickListener(this);

		btnLater = (Button) findViewById(R.id.btnLater);
		btnLater.setOnClickListener(this);

		btnNever = (Button) findViewById(R.id.btnNever);
		btnNever.setOnClickListener(this);

	}

	/**
	 * Call this immediately after your constructor if you wish to override the
	 * default prompt minimums.
	 * 
	 * @param launches
	 *            Number of launches before prompting after initial launch
	 * @param days
	 *            Number of days before prompting after initial launch
	 * @param launches2
	 *            Number of launches before prompting after the first time
	 * @param days2
	 *            Number of days before prompting after the first time
	 */
	public void setPromptMinimums(int launches, int days, int launches2,
			int days2) {
		// Must run before show(), because checkStatus reads these minimums.
		mMinLaunchesUntilInitialPrompt = launches;
		mMinDaysUntilInitialPrompt = days;
		mMinLaunchesUntilNextPrompt = launches2;
		mMinDaysUntilNextPrompt = days2;
	}

	/**
	 * Handle button presses depending on which is pressed
	 */
	@Override
	public void onClick(View clickedButton) {
		// "Now" and "Never" both stop future prompts. "Later" only dismisses, so the counters keep
		// running.
		if (clickedButton == btnNow) {
			Editor editor = mPreferences.edit();
			editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
			editor.commit();

			HomeActivity.openMarketApp(getContext(), getContext()
					.getPackageName());
			dismiss();
		} else if (clickedButton == btnLater)
			dismiss();
		else if (clickedButton == btnNever) {
			Editor editor = mPreferences.edit();
			editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
			editor.commit();
			dismiss();
		}
	}
	

	/**
	 * Determines whether prompt should be displayed based on if it has been
	 * flagged to not show again or not. It will increase launch count and
	 * update first launch time preferences.
	 * 
	 * @return Whether the prompt should be shown
	 */
	public boolean checkStatus() {
		// Once this flag is set, no counters are updated any more.
		if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false))
			return false;

		Editor editor = mPreferences.edit();

		// Get and increment launch counter
		int launch_count = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
		editor.putInt(PREF.TOTAL_LAUNCH_COUNT, launch_count);

		// Get date of first launch
		long current_time = System.currentTimeMillis();
		long date_firstLaunch = mPreferences.getLong(
				PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
		// A value of 0 means unset, so the first call records the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = current_time;
			editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, date_firstLaunch);
		}

		// Get time of last prompt
		long current_promptTime = mPreferences.getLong(
				PREF.TIME_OF_LAST_PROMPT, 0);
		int promptCount = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT,
				0) + 1;
		editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, promptCount);

		// If the required minimums are not met, don't prompt
		if (launch_count < mMinLaunchesUntilInitialPrompt) {
			// Converts days to milliseconds: 3 * 86400000L = 259200000. The L suffix keeps the
			// product in long.
			if (current_time - date_firstLaunch < (mMinDaysUntilInitialPrompt * 86400000L)) {
				editor.commit();
				return false;
			}
		}
		// This gate applies only after a first prompt, and uses the same rule where either limit
		// alone is enough.
		if (current_promptTime != 0) {
			if (promptCount < mMinLaunchesUntilNextPrompt) {
				if (current_time - current_promptTime < (mMinDaysUntilNextPrompt * 86400000L)) {
					editor.commit();
					return false;
				}
			}
		}

		// Mark the time we prompted the user
		editor.putLong(PREF.TIME_OF_LAST_PROMPT, current_time);
		editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
		editor.commit();
		return true;
	}

	/**
	 * Overriding Dialog.show() with access to our data that will tell us if we
	 * should really show the dialog or not
	 */
	@Override
	public void show() {
		// Every call updates the counters, even when the dialog stays hidden.
		if (checkStatus()) {
			super.show();
		}
	}

	/**
	 * Preferences used by RateMe.
	 * 
	 */
	static class PREF {

		/**
		 * Preferences name
		 */
		public static final String NAME = "rate_me_maybe";

		/**
		 * Whether or not to show the prompt again
		 */
		private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";

		/**
		 * Keep track of the total launch count
		 */
		public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";

		/**
		 * Keep track of times launch count after opting to be remembered
		 * "later"
		 */
		public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";

		/**
		 * Keeps track of time of first launch
		 */
		public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";

		/**
		 * Keep track of times of prompt after opting to be remembered "later"
		 */
		public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";

	}
}
