package com.tornerix.touchcleaner;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Result screen of every clean-up: shows the "text" extra it was started with.
 */
public class Successful extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.successful);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("text"));
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
