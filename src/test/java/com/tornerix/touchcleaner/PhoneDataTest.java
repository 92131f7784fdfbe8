/*
 * Tests the Messages and Call Logs screens against the PhoneDataProvider rows from Device.
 * Deleting messages runs a set sequence: the screen asks for the default SMS role, deletes the
 * ticked boxes, asks to give the role back to the earlier package, and then opens the result
 * screen. answerDefaultSmsRequest plays the system's part at each request. The call-log tests
 * cover the counts, a double tap and a provider that refuses deletes.
 */
package com.tornerix.touchcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.TextView;

import com.android.providers.PhoneDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/** Delete messages, clear call logs. */
public class PhoneDataTest extends OnDevice {
	/**
	 * A new HomeActivity for each test, built in setUp.
	 */
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		home = HomeTest.home();
	}

	/**
	 * Counts matching rows and closes the cursor.
	 */
	static int count(String uri, String selection, String... args) {
		try (Cursor cursor = Device.app().getContentResolver().query(Uri.parse(uri), null, selection, args, null)) {
			return cursor.getCount();
		}
	}

	/** The system's answer to the request the screen made last: the default SMS app is now pkg. */
	void answerDefaultSmsRequest(String pkg) {
		// Takes the latest request made for a result, checks that it asks for pkg as the default
		// SMS app, grants it, and returns RESULT_OK.
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
		assertEquals(pkg, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
	}

	@Test
	public void deleteMessagesBecomesTheDefaultSmsAppDeletesTheCheckedBoxesAndHandsTheRoleBack() throws Exception {
		// A default SMS package other than the app's own, so that the hand-back can be checked.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
		// Index 3 is Messages in the drawer.
		home.selectItem(3);
		HomeTest.screen(home);
		Device.waitFor(() -> "7".equals(HomeTest.text(home, R.id.msgsValue)));
		// Unticking drafts stores false under "draft" and drops the count from 7 to 6.
		home.findViewById(R.id.smsDraftLayout).performClick();
		assertFalse(home.getSharedPreferences("DeleteMessages", 0).getBoolean("draft", true));
		Device.waitFor(() -> "6".equals(HomeTest.text(home, R.id.msgsValue)));

		home.findViewById(R.id.delete_selected_messages_button).performClick();
		// The dialog's negative button is the one that goes ahead here.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		answerDefaultSmsRequest(home.getPackageName());
		Device.waitFor(() -> "0".equals(HomeTest.text(home, R.id.msgsValue)));
		// Every box except the unticked draft is empty.
		assertEquals(0, count("content://sms/inbox", null) + count("content://sms/sent", null) + count("content://sms/failed", null));
		assertEquals(1, count("content://sms/draft", null));
		// The second request returns the role to the earlier package, and only then does the
		// result screen open.
		answerDefaultSmsRequest("com.example.sms");
		Intent result = HomeTest.nextActivity();
		assertEquals(Successful.class.getName(), result.getComponent().getClassName());
		assertEquals("Messages Deleted", result.getStringExtra("text"));
	}

	void askToDeleteAllMessages() {
		home.selectItem(3);
		HomeTest.screen(home);
		Device.waitFor(() -> "7".equals(HomeTest.text(home, R.id.msgsValue)));
		home.findViewById(R.id.delete_selected_messages_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
	}

	/**
	 * All four boxes that Device fills.
	 */
	static int messages() {
		return count("content://sms/inbox", null) + count("content://sms/sent", null) + count("content://sms/draft", null) + count("content://sms/failed", null);
	}

	@Test
	public void leavingMessagesBeforeTheirDeletesReportBackKeepsTheAppRunning() throws Exception {
		askToDeleteAllMessages();
		answerDefaultSmsRequest(home.getPackageName());
		// Waits up to about 3 s of real time for the deletes, then leaves the screen before the
		// result can be reported. The test passes only if the work finishes without error and
		// every message is gone.
		for (int i = 0; i < 300 && messages() > 0; i++) {
			Thread.sleep(10);
		}
		home.selectItem(0);
		assertEquals(Dashboard.class, HomeTest.screen(home).getClass());
		settle();
		Device.waitFor(() -> true);
		assertEquals(0, messages());
	}

	@Test
	public void declinedSmsRoleDeletesNothing() throws Exception {
		askToDeleteAllMessages();
		// Declining the role leaves all 3 inbox messages and leads to no further request.
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
		Device.waitFor(() -> true);
		assertEquals(3, count("content://sms/inbox", null));
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void clearCallLogsCountsRejectedAsReceivedAndClearsTheCheckedKinds() throws Exception {
		// Index 4 is Call Logs.
		home.selectItem(4);
		HomeTest.screen(home);
		// Two dialled, two received (one of them rejected), one missed; frequently called stays unticked.
		Device.waitFor(() -> "5".equals(HomeTest.text(home, R.id.callLogsValue)));
		assertEquals("2", ((android.widget.TextView) home.findViewById(R.id.receivedCallLayout).findViewById(R.id.count)).getText().toString());
		assertEquals("1", ((android.widget.TextView) home.findViewById(R.id.freqCallLayout).findViewById(R.id.count)).getText().toString());
		// Unticking missed calls stores false under "missed" and drops the total from 5 to 4.
		home.findViewById(R.id.missedCallLayout).performClick();
		assertFalse(home.getSharedPreferences("ClearCallLogsSettings", 0).getBoolean("missed", true));
		Device.waitFor(() -> "4".equals(HomeTest.text(home, R.id.callLogsValue)));

		// A second tap while the first clear runs is one clear, with one result screen.
		home.findViewById(R.id.clear_call_logs_button).performClick();
		home.findViewById(R.id.clear_call_logs_button).performClick();
		CleanersTest.assertResult("Logs Cleared");
		// After the work settles, no second result screen is queued.
		settle();
		assertNull(HomeTest.nextActivity());
		// Only the missed call is left, and the frequently contacted entry is untouched.
		assertEquals(1, count(CallLog.Calls.CONTENT_URI.toString(), null));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI.toString(), "type = ?", "" + CallLog.Calls.MISSED_TYPE));
		assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI + "/frequent", "starred=? and last_time_contacted>?", "0", "0"));
	}

	/** A call log that refuses deletes, as it does to an app without WRITE_CALL_LOG. */
	public static class ReadOnlyCallLog extends PhoneDataProvider {
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new SecurityException("Permission Denial: writing the call log");
		}
	}

	@Test
	public void refusedCallLogClearKeepsTheCountsAndReportsNoSuccess() throws Exception {
		// Registers the refusing provider for call_log. The test then expects a count of 1, so
		// only the call inserted here is seen.
		Robolectric.setupContentProvider(ReadOnlyCallLog.class, "call_log");
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		Device.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		home.selectItem(4);
		HomeTest.screen(home);
		Device.waitFor(() -> "1".equals(HomeTest.text(home, R.id.callLogsValue)));
		home.findViewById(R.id.clear_call_logs_button).performClick();
		settle();
		Device.waitFor(() -> true);
		// A refused clear opens no result screen and keeps the dialled count at 1.
		assertNull(HomeTest.nextActivity());
		assertEquals("1", ((TextView) home.findViewById(R.id.dialledCallLayout).findViewById(R.id.count)).getText().toString());
	}
}
