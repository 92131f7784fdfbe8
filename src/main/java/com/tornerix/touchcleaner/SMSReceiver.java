package com.tornerix.touchcleaner;

import android.content.Context;
import android.content.Intent;
import android.support.v4.b.q;

/**
 * Extends q directly and adds only the onReceive override below.
 */
public class SMSReceiver extends q {

	@Override
    public void onReceive(Context context, Intent intent) {
	}
}
