package com.tornerix.touchcleaner;

import android.graphics.drawable.Drawable;

/**
 * One row of ClearAppsCache: an app and, in codeSize, the cache size that the row shows.
 */
public class PInfo {
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
	public boolean selected = false;
	public long installDate = 0;
	public boolean movable = false;
	public boolean onSD = false;
	public long codeSize = 0;

	public PInfo() {
	}

	public PInfo(PInfo other) {
		appname = other.appname;
		pname = other.pname;
		versionName = other.versionName;
		versionCode = other.versionCode;
		icon = other.icon;
		selected = other.selected;
		installDate = other.installDate;
		movable = other.movable;
		onSD = other.onSD;
		codeSize = other.codeSize;
	}
}
