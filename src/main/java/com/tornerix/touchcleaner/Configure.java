/*
 * Shows a settings screen of checkboxes that choose which cleanup tasks run. Each box's state is
 * read from one of three private SharedPreferences files, and every change is written straight
 * back. onCreateView inflates the layout and fills each box from its stored flag. It then adjusts
 * labels and availability for the device's Android version, and only then registers one change
 * listener per box. The three preference fields are set here and read later by those listeners.
 * The back arrow on the host toolbar routes to the host activity's back handling.
 */
package com.tornerix.touchcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

public class Configure extends Fragment{
    /**
     * Preference files for message deletion, call-log clearing and general cleanup flags, in that
     * order; each is loaded in onCreateView and used by the listeners of its group.
     */
    SharedPreferences cprefs,prefs, mprefs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the toolbar owned by the activity rather than one in this fragment's layout; the
		// cast in the click handler means the host must be a HomeActivity, otherwise tapping the
		// arrow throws ClassCastException.
		Toolbar toolbar=(Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        		toolbar.setNavigationOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).onBackPressed();
			}
		});
        
		
		View v=inflater.inflate(R.layout.configure, null);
		CheckBox clearAllCacheBox = (CheckBox)v.findViewById(R.id.clearAppsCache);
		CheckBox cleanRamBox = (CheckBox)v.findViewById(R.id.cleanRAM);
		CheckBox deleteObsoleteAPKsBox = (CheckBox)v.findViewById(R.id.deleteObsoleteAPKs);
		CheckBox clearBHistoryBox = (CheckBox)v.findViewById(R.id.clearBrowserHistory);
		CheckBox clearClipbrdBox = (CheckBox)v.findViewById(R.id.clearClipboard);
		CheckBox clearPlayHistoryBox = (CheckBox)v.findViewById(R.id.clearMarketHistory);
		CheckBox dialledBox = (CheckBox)v.findViewById(R.id.dialledCall);
		CheckBox receivedBox = (CheckBox)v.findViewById(R.id.receivedCall);
		CheckBox missedCBox = (CheckBox)v.findViewById(R.id.missedCall);
		CheckBox freqBox = (CheckBox)v.findViewById(R.id.freqCall);
		CheckBox sentBox = (CheckBox)v.findViewById(R.id.smsSent);
		CheckBox receivedSBox = (CheckBox)v.findViewById(R.id.smsReceived);
		CheckBox draftBox = (CheckBox)v.findViewById(R.id.smsDraft);
		CheckBox failedBox = (CheckBox)v.findViewById(R.id.smsFailed);
		
		
		// Every flag in this group defaults to true when its key has never been stored, so a fresh
		// install shows all these boxes checked.
		mprefs = getActivity().getSharedPreferences("GeneralSettings", Context.MODE_PRIVATE);
		
		clearAllCacheBox.setChecked(mprefs.getBoolean("clear_apps_cache", true));
		cleanRamBox.setChecked(mprefs.getBoolean("clean_ram", true));
		deleteObsoleteAPKsBox.setChecked(mprefs.getBoolean("delete_obsolete_apks", true));
		clearBHistoryBox.setChecked(mprefs.getBoolean("clear_browser_history", true));
		clearClipbrdBox.setChecked(mprefs.getBoolean("clear_clipboard", true));
		clearPlayHistoryBox.setChecked(mprefs.getBoolean("market_history", true));
		// A null name keeps the layout's default label; otherwise the name is substituted into the
		// android_market_custom format string.
		String app = HomeActivity.getMarketAppName( getActivity());
		if ( app != null) {
			clearPlayHistoryBox.setText( String.format( getString( R.string.android_market_custom), app));
		}
		// The received key here is independent of the received key in DeleteMessages because they
		// live in different preference files.
		prefs = getActivity().getSharedPreferences("ClearCallLogsSettings", Context.MODE_PRIVATE);
		dialledBox.setChecked(prefs.getBoolean("dialled", true));
		receivedBox.setChecked(prefs.getBoolean("received", true));
		missedCBox.setChecked(prefs.getBoolean("missed", true));
		// Frequent-call clearing defaults to false and is offered only from Jelly Bean on; older
		// devices get the box hidden and unchecked, and because no listener is attached yet, that
		// unchecking does not overwrite the stored value.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			freqBox.setChecked( prefs.getBoolean("freqcall", false));
			freqBox.setVisibility( View.VISIBLE);
		} else {
			freqBox.setChecked( false);
			freqBox.setVisibility( View.GONE);
		}
		cprefs = getActivity().getSharedPreferences("DeleteMessages", Context.MODE_PRIVATE);
		sentBox.setChecked(cprefs.getBoolean("sent", true));
		receivedSBox.setChecked(cprefs.getBoolean("received", true));
		draftBox.setChecked(cprefs.getBoolean("draft", true));
		failedBox.setChecked(cprefs.getBoolean("failed", true));
		
		// On KitKat and later the SMS boxes still show their stored values but are disabled, so
		// the user cannot toggle them and their listeners are not fired by input.
		if ( HomeActivity.isKitKatPlus()) {
			sentBox.setEnabled( false);
			receivedSBox.setEnabled( false);
			draftBox.setEnabled( false);
			failedBox.setEnabled( false);
		}

		// Listeners are attached only after every box has been filled, so the setChecked calls
		// above do not echo the loaded values back into storage. Each change is committed
		// synchronously, so the flag is on disk when the listener returns.
		clearAllCacheBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "clear_apps_cache", isChecked);
        		ed.commit();
			}

		});
		
		cleanRamBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "clean_ram", isChecked);
        		ed.commit();
			}

		});
		deleteObsoleteAPKsBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "delete_obsolete_apks", isChecked);
        		ed.commit();
			}

		});
		

		clearBHistoryBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "clear_browser_history", isChecked);
        		ed.commit();
			}

		});
		clearClipbrdBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "clear_clipboard", isChecked);
        		ed.commit();
			}

		});
		clearPlayHistoryBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Editor ed = mprefs.edit();
        		ed.putBoolean( "market_history", isChecked);
        		ed.commit();
			}

		});
		
		
		// Call-log flags are written to ClearCallLogsSettings under the same keys they were read
		// from, so a toggle is shown again the next time the screen opens.
		dialledBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = prefs.edit();
                edit.putBoolean("dialled", isChecked);
                edit.commit();		
			}

		});
		receivedBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = prefs.edit();
                edit.putBoolean("received", isChecked);
                edit.commit();		
			}

		});
		missedCBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = prefs.edit();
                edit.putBoolean("missed", isChecked);
                edit.commit();		
			}

		});
		freqBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = prefs.edit();
                edit.putBoolean("freqcall", isChecked);
                edit.commit();		
			}

		});
		
		// Message flags are written to DeleteMessages; keeping these keys identical to the reads
		// above is what makes a toggle survive reopening the screen.
		sentBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = cprefs.edit();
                edit.putBoolean("sent", isChecked);
                edit.commit();		
			}

		});
		
		receivedSBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = cprefs.edit();
                edit.putBoolean("received", isChecked);
                edit.commit();		
			}

		});
		draftBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = cprefs.edit();
                edit.putBoolean("draft", isChecked);
                edit.commit();		
			}

		});
		failedBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor edit = cprefs.edit();
                edit.putBoolean("failed", isChecked);
                edit.commit();		
			}

		});
		
		
		// The view is returned without being attached to container, leaving attachment to the
		// fragment manager.
		return v;
	}
	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
