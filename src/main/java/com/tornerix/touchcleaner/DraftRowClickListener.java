/*
 * Draft row tap handler. It flips the row's checkbox, which fires that box's check listener, so
 * tapping the row acts like tapping the box.
 */
package com.tornerix.touchcleaner;

import android.view.View;
import android.widget.CheckBox;

class DraftRowClickListener implements View.OnClickListener {

	final DeleteMessages fragment;
	final CheckBox checkBox;

	DraftRowClickListener(DeleteMessages fragment, CheckBox checkBox) {
		this.fragment = fragment;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		checkBox.setChecked(!checkBox.isChecked());
	}

}
