/*
 * Sends each launch to the right screen: HomeActivity when the default preferences flag
 * SPLASH_SHOWN is true, otherwise IntroActivity with DO_NOTHING set to false.
 */
package com.tornerix.touchcleaner;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

public class SplashActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent;
		boolean isSplashDisplayed=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SPLASH_SHOWN", false);
		if (isSplashDisplayed) {
			intent = new Intent(this, HomeActivity.class);
		}
		else {
			intent = new Intent(this, IntroActivity.class);
			intent.putExtra("DO_NOTHING", false);
		}
		startActivity(intent);
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}
