/*
 * Stand-in for the phone's SMS, call-log and contacts providers, which a device brings and
 * Robolectric does not. The start and the tests register one for each of the authorities "sms",
 * "call_log" and "com.android.contacts" and insert rows; it keeps them in memory and answers the
 * queries and deletes that DeleteMessages, ClearCallLogs and TouchCleaner make, from
 * several threads at once. The app itself
 * does not refer to it.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneDataProvider extends ContentProvider {
	/** One "column = ?" or "column > ?" term of a selection. */
	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*([=>])\\s*\\?");
	private final List<ContentValues> rows = new ArrayList<ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** content://sms/BOX files the row in that box (sent, inbox, draft, failed). */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", nextId++);
		if ("sms".equals(uri.getAuthority())) {
			row.put("box", uri.getLastPathSegment());
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection
				: rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : select(uri, selection, selectionArgs)) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns) {
				builder.add(row.get(column));
			}
		}
		return cursor;
	}

	/** contacts/delete_usage clears every contact's last contact time; other URIs remove rows. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		List<ContentValues> selected = select(uri, selection, selectionArgs);
		if ("delete_usage".equals(uri.getLastPathSegment())) {
			for (ContentValues row : selected) {
				row.put("last_time_contacted", 0);
			}
		} else {
			rows.removeAll(selected);
		}
		return selected.size();
	}

	/**
	 * Rows of an SMS box or id (content://sms/inbox, content://sms/7), the contacts contacted at
	 * all (contacts/frequent), or every row, narrowed by the selection's terms.
	 */
	private List<ContentValues> select(Uri uri, String selection, String[] args) {
		String last = uri.getLastPathSegment();
		List<ContentValues> selected = new ArrayList<ContentValues>();
		for (ContentValues row : rows) {
			boolean match = !"sms".equals(uri.getAuthority()) || last.equals(row.getAsString("box"))
					|| last.equals(row.getAsString("_id"));
			if ("frequent".equals(last)) {
				match = row.getAsLong("last_time_contacted") > 0;
			}
			Matcher term = TERM.matcher(selection == null ? "" : selection);
			for (int i = 0; match && term.find(); i++) {
				long value = row.getAsLong(term.group(1)), arg = Long.parseLong(args[i]);
				match = term.group(2).equals("=") ? value == arg : value > arg;
			}
			if (match) {
				selected.add(row);
			}
		}
		return selected;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
