package com.tornerix.touchcleaner;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * First-run intro opened by SplashActivity. Leaving it stores SPLASH_SHOWN and opens
 * HomeActivity, unless it was started with DO_NOTHING true, when it only closes.
 */
public class IntroActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!getIntent().getBooleanExtra("DO_NOTHING", false)) {
					PreferenceManager.getDefaultSharedPreferences(IntroActivity.this).edit()
							.putBoolean("SPLASH_SHOWN", true).commit();
					startActivity(new Intent(IntroActivity.this, HomeActivity.class));
				}
				finish();
			}
		});
	}
}
