/*
 * Checkbox listener of the received row. It saves the new state in the fragment's prefs, moves
 * smsReceivedCount into or out of totalMsgs, then refreshes the shown total.
 */
package com.tornerix.touchcleaner;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class ReceivedCheckListener implements CompoundButton.OnCheckedChangeListener {

	final DeleteMessages fragment;

	ReceivedCheckListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = fragment.prefs.edit();
		edit.putBoolean("received", isChecked);
		edit.commit();
		// For example, with 5 received messages stored, checking the box raises a total of 3 to 8
		// and unchecking lowers it back.
		if (isChecked) {
			fragment.totalMsgs += fragment.smsReceivedCount;
		} else {
			fragment.totalMsgs -= fragment.smsReceivedCount;
		}
		fragment.updateTotalMsgs();
	}

}
