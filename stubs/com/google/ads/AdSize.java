/*
 * Stand-in for the old AdMob SDK's banner sizes (ads are not rebuilt here).
 */
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
