/*
 * Delete button handler. It does nothing while totalMsgs is 0. When HomeActivity.isKitKatPlus
 * holds and this app is not the default SMS app, it first shows the yes/no switch dialog;
 * otherwise it starts deleting at once.
 */
package com.tornerix.touchcleaner;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {

	final DeleteMessages fragment;

	DeleteClickListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.totalMsgs > 0) {
			if (HomeActivity.isKitKatPlus) {
				if (!fragment.isDefaultSmsApp(fragment.getActivity())) {
					fragment.showMsgAppSwitchDialog(
							fragment.getString(R.string.warning),
							fragment.getString(R.string.switch_app_warning),
							false);
				} else {
					fragment.startDeleteProcess();
				}
			} else {
				fragment.startDeleteProcess();
			}
		}
	}

}
