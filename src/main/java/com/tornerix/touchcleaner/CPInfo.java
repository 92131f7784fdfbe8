/*
 * Plain holder for one app's details: version, icon, internal and external cache sizes, install
 * date, and selection and ignore flags.
 */
package com.tornerix.touchcleaner;

import android.graphics.drawable.Drawable;

public class CPInfo {
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
	public boolean selected = false;
	public long intCache = 0;
	public long extCache = 0;
	public long installDate = 0;
	public boolean ignored = false;
}
