/*
 * Stand-in for the old AdMob SDK's ad request (ads are not rebuilt here): nothing is requested.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
