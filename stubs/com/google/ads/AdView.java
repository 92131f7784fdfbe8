/*
 * Stand-in for the old AdMob SDK's banner view (ads are not rebuilt here): an empty view that
 * requests and shows no ad and uses no network.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
