package com.tornerix.touchcleaner;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Extends WakefulBroadcastReceiver directly and adds only the onReceive override below.
 */
public class SMSReceiver extends WakefulBroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
	}
}
