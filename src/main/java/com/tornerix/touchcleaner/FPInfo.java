/*
 * Plain holder for one APK entry: names, version, size, install date, icon, file path, SD and
 * installed flags, and a selected flag. apkStatus starts as Obsolete.
 */
package com.tornerix.touchcleaner;

import android.graphics.drawable.Drawable;

public class FPInfo {

	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public boolean onSD = false;
	public boolean selected = false;
	public long codeSize = 0;
	public long installDate = 0;
	public Drawable icon;
	public String apkFilePath = "";
	public String apkStatus = "Obsolete";
	public boolean installed = false;

}
