/*
 * Yes-button handler of the switch dialog. It asks the system to make this app the default SMS
 * app, and the answer comes back in onActivityResult under DEF_SMS_REQ.
 */
package com.tornerix.touchcleaner;

import android.app.Dialog;
import android.provider.Telephony;
import android.view.View;

class ChangeDefaultSmsClickListener implements View.OnClickListener {

	final DeleteMessages fragment;
	final Dialog dialog;

	ChangeDefaultSmsClickListener(DeleteMessages fragment, Dialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The current default is saved before the switch, so the restore step can later ask for
		// this package back.
		fragment.defaultSMSApp = Telephony.Sms
				.getDefaultSmsPackage(fragment.getActivity());
		fragment.changeDefaultSMSApp(fragment.getActivity()
				.getPackageName(), DeleteMessages.DEF_SMS_REQ);
		dialog.cancel();
	}

}
