/*
 * Checkbox listener of the draft row. It saves the new state in the fragment's prefs, moves
 * smsDraftCount into or out of totalMsgs, then refreshes the shown total.
 */
package com.tornerix.touchcleaner;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class DraftCheckListener implements CompoundButton.OnCheckedChangeListener {

	final DeleteMessages fragment;

	DraftCheckListener(DeleteMessages fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = fragment.prefs.edit();
		edit.putBoolean("draft", isChecked);
		edit.commit();
		// For example, with 4 drafts stored, checking the box raises a total of 10 to 14 and
		// unchecking lowers it back.
		if (isChecked) {
			fragment.totalMsgs += fragment.smsDraftCount;
		} else {
			fragment.totalMsgs -= fragment.smsDraftCount;
		}
		fragment.updateTotalMsgs();
	}

}
