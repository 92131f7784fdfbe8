/*
 * Checkbox listener of the sent row. It saves the new state in the fragment's prefs, moves
 * smsSentCount into or out of totalMsgs, then refreshes the shown total.
 */
package com.tornerix.touchcleaner;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class SentCheckListener implements CompoundButton.OnCheckedChangeListener {

	final DeleteMessages fragment;

	SentCheckListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = fragment.prefs.edit();
		edit.putBoolean("sent", isChecked);
		edit.commit();
		// For example, with 10 sent messages stored, checking the box raises a total of 5 to 15
		// and unchecking lowers it back.
		if (isChecked) {
			fragment.totalMsgs += fragment.smsSentCount;
		} else {
			fragment.totalMsgs -= fragment.smsSentCount;
		}
		fragment.updateTotalMsgs();
	}

}
