/*
 * Declares an Activity subclass that adds no behavior of its own.
 */
package com.tornerix.touchcleaner;

import android.app.Activity;

public class SMSActivity extends Activity {

}
