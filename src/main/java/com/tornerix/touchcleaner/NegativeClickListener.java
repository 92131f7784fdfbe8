/*
 * No-button handler of the switch dialog. It only closes the dialog, so no role change is
 * requested and no deletion starts.
 */
package com.tornerix.touchcleaner;

import android.app.Dialog;
import android.view.View;

class NegativeClickListener implements View.OnClickListener {

	final DeleteMessages fragment;
	final Dialog dialog;

	NegativeClickListener(DeleteMessages fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.cancel();
	}

}
