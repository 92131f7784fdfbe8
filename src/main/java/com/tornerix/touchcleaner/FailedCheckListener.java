/*
 * Checkbox listener of the failed row. It saves the new state in the fragment's prefs, moves
 * smsFailedCount into or out of totalMsgs, then refreshes the shown total.
 */
package com.tornerix.touchcleaner;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class FailedCheckListener implements CompoundButton.OnCheckedChangeListener {

	final DeleteMessages fragment;

	FailedCheckListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = fragment.prefs.edit();
		edit.putBoolean("failed", isChecked);
		edit.commit();
		// For example, with 2 failed messages stored, checking the box raises a total of 7 to 9
		// and unchecking lowers it back.
		if (isChecked){
			fragment.totalMsgs += fragment.smsFailedCount;
		}
		else{
			fragment.totalMsgs -= fragment.smsFailedCount;
		}
		fragment.updateTotalMsgs();
	}

}
