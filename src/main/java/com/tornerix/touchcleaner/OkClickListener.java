/*
 * OK-button handler of the back-to-default warning dialog. It only closes the dialog and requests
 * no default SMS app switch.
 */
package com.tornerix.touchcleaner;

import android.app.Dialog;
import android.view.View;

class OkClickListener implements View.OnClickListener {

	final DeleteMessages fragment;
	final Dialog dialog;

	OkClickListener(DeleteMessages fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.cancel();
	}

}
