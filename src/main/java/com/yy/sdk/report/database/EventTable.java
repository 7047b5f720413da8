/*
 * Keeps pending events in one SQLite table. insert stamps each row with the current session id,
 * mDty and time and stores the extras already encoded; queryCount reads the oldest rows in id
 * order; and delete removes one row by its id. The open helper is made lazily under the class lock
 * and then reused, so every caller shares one database.
 */
package com.yy.sdk.report.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.utils.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Stored events waiting for upload. One open helper serves the whole process; SQLiteDatabase
 * serializes the calls of all threads.
 */
public class EventTable {

	private static final String DB_NAME = "yy_report.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "event";

	private static final String ID = "_id";
	private static final String EVENT_ID = "eid";
	private static final String DESC = "eid_desc";
	private static final String DUR = "dur";
	private static final String SESSION_ID = "session_id";
	private static final String DTY = "dty";
	private static final String ATI = "ati";
	private static final String OTHER = "other";

	/**
	 * Made on the first getDatabase call from the application context rather than from the
	 * caller's context.
	 */
	private static SQLiteOpenHelper mHelper;

	public static class EventInfo {
		public long mId;
		public String mEventId;
		public String mSessionId;
		public String mDty;
		public String mAti;
		public long mDur;
		public String mDesc;
		/** The extras as ready k=v&k=v text. */
		public String mOther;
	}

	/**
	 * Synchronized so concurrent first calls create only one helper; onCreate builds the table the
	 * first time the database file is opened.
	 */
	private static synchronized SQLiteDatabase getDatabase(Context context) {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {

				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ EVENT_ID + " TEXT, " + DESC + " TEXT, " + DUR + " INTEGER, "
							+ SESSION_ID + " TEXT, " + DTY + " TEXT, " + ATI + " TEXT, " + OTHER + " TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return mHelper.getWritableDatabase();
	}

	/**
	 * Session id, mDty and ati are read when the row is written rather than passed in, and a null
	 * extras list stores the encoding of an empty pair list.
	 */
	public static void insert(Context context, String eventId, String desc, long dur, List<ExtraInfo> extras) {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (extras != null) {
			for (ExtraInfo info : extras) {
				// Pairs keep the order of the extras, and duplicate keys stay as separate pairs.
				pairs.add(new BasicNameValuePair(info.getKey(), info.getValue()));
			}
		}
		ContentValues values = new ContentValues();
		values.put(EVENT_ID, eventId);
		values.put(DESC, desc);
		values.put(DUR, dur);
		values.put(SESSION_ID, CommonInfo.sessionId);
		values.put(DTY, CommonInfo.mDty);
		values.put(ATI, GlobalUtils.getCurrentTimeStatic());
		values.put(OTHER, GlobalUtils.encodeUrl(pairs));
		getDatabase(context).insert(TABLE, null, values);
	}

	/**
	 * At most limit rows, oldest first.
	 */
	public static ArrayList<EventInfo> queryCount(Context context, int limit) {
		ArrayList<EventInfo> infos = new ArrayList<EventInfo>();
		// With limit 3 this returns the three rows with the smallest ids, which under
		// AUTOINCREMENT are the three earliest inserts still present.
		Cursor cursor = getDatabase(context).rawQuery(
				"SELECT * FROM " + TABLE + " ORDER BY " + ID + " LIMIT ?",
				new String[] { String.valueOf(limit) });
		// The finally closes the cursor even when a column lookup throws.
		try {
			while (cursor.moveToNext()) {
				EventInfo info = new EventInfo();
				info.mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
				info.mEventId = cursor.getString(cursor.getColumnIndexOrThrow(EVENT_ID));
				info.mDesc = cursor.getString(cursor.getColumnIndexOrThrow(DESC));
				info.mDur = cursor.getLong(cursor.getColumnIndexOrThrow(DUR));
				info.mSessionId = cursor.getString(cursor.getColumnIndexOrThrow(SESSION_ID));
				info.mDty = cursor.getString(cursor.getColumnIndexOrThrow(DTY));
				info.mAti = cursor.getString(cursor.getColumnIndexOrThrow(ATI));
				info.mOther = cursor.getString(cursor.getColumnIndexOrThrow(OTHER));
				infos.add(info);
			}
		} finally {
			cursor.close();
		}
		return infos;
	}

	/**
	 * Deleting an id that is not present changes nothing and raises no error.
	 */
	public static void delete(Context context, long id) {
		getDatabase(context).delete(TABLE, ID + "=?", new String[] { String.valueOf(id) });
	}
}
