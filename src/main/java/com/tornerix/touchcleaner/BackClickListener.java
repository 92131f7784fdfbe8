/*
 * Toolbar back-arrow handler for the message-cleaning screen; it passes the tap on to the hosting
 * HomeActivity's back handling.
 */
package com.tornerix.touchcleaner;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final DeleteMessages fragment;

	BackClickListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		((HomeActivity) fragment.getActivity()).onBackPressed();
	}

}
