/*
 * Keeps tracked deliveries in a SQLite database with two tables. tracklist holds one row per
 * waybill with its latest time and status, and detail holds the scan records, linked to a
 * tracklist row through track_id. One adapter, returned by getDatabaseAdapter, shares a static
 * helper and writable database with every caller; close tears both down and clears the instance,
 * so the next getDatabaseAdapter call reopens them. Each tracklist write that changes at least one
 * row sends a DeliveryBroadcast; detail writes send none. Query methods either return an open
 * cursor that the caller must close, or read one value and close the cursor themselves.
 */
package com.dortalix.deliverycoming.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortalix.deliverycoming.component.DeliveryBroadcast;
import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.modle.DeliveryInfo;

public class DeliveryDbAdapter {
	// 存放当前运单信息
	public static final String KEY_ROWID = "_id";
	public static final String KEY_COM_NAME = "exp_com_name";// 公司名称
	public static final String KEY_COM_ID = "exp_com_id";// 公司ID
	/**
	 * time and status are detail columns; the other keys below name tracklist columns, except
	 * track_id.
	 */
	public static final String KEY_TIME = "time";// 当前时间
	public static final String KEY_STATUS = "status";// 状态
	public static final String KEY_LATESTTIME = "latest_time";
	public static final String KEY_LATESTSTATUS = "latest_status";
	/**
	 * Column in detail that holds the _id of the owning tracklist row; fetchDetails and
	 * deleteFromDetails select on it.
	 */
	public static final String KEY_TRACK_ID = "track_id";
	public static final String KEY_EXP_NU = "exp_nu";
	public static final String KEY_COLOR = "color";
	public static final String KEY_NAME = "name";
	public static final String KEY_SIGNED = "signed";

	// 存放查询到的运单信息

	private static final String TRACKLIST_CREATE = "create table "
			+ "tracklist(_id integer primary key autoincrement, "
			+ "exp_nu TEXT," + "exp_com_id TEXT, " + "exp_com_name TEXT,"
			+ "name TEXT, " + "latest_time TEXT," + "latest_status TEXT, "
			+ "color integer," + "signed integer);";

	/**
	 * There is no foreign key on track_id, so deleting a tracklist row leaves its detail rows
	 * until deleteFromDetails is called with the same id.
	 */
	private static final String DETAIL_CREATE = "create table "
			+ "detail(_id integer primary key autoincrement, "
			+ "track_id integer, " + "time TEXT," + "status TEXT);";

	private static final String DATABASE_NAME = "DeliveryTrack.db";
	/**
	 * Raising this runs onUpgrade, which drops tracklist and detail and all their rows instead of
	 * migrating them.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TRACKLIST_TABLE = "tracklist";
	private static final String DETAIL_TABLE = "detail";
	private final Context mContext;

	/**
	 * Static, so every adapter instance uses the same helper and database; the constructor builds
	 * new ones only when either is null.
	 */
	private static DatabaseHelper mDbHelper;
	private static SQLiteDatabase mDatabase;

	/**
	 * Created lazily by getDatabaseAdapter and set back to null by close.
	 */
	private static DeliveryDbAdapter adapter;

	/**
	 * The context is kept for sending broadcasts and for reopening the database in addToDetails.
	 */
	private DeliveryDbAdapter(Context context) {
		mContext = context;

		if (mDbHelper == null || mDatabase == null) {
			mDbHelper = new DatabaseHelper(context);
			mDatabase = mDbHelper.getWritableDatabase();
		}

	}

	/**
	 * Only the context passed on the call that creates the instance is used; the contexts passed
	 * on later calls are ignored until close clears the instance.
	 */
	public static DeliveryDbAdapter getDatabaseAdapter(Context context) {
		if (adapter == null)
			adapter = new DeliveryDbAdapter(context);

		return adapter;
	}

	/**
	 * After close, only addToDetails reopens the database on its own; every other method needs a
	 * fresh adapter from getDatabaseAdapter.
	 */
	public void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}

		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		adapter = null;
	}

	/**
	 * insert returns -1 on failure, so the broadcast only goes out when a row was really added.
	 * signed is stored as an int: fetchAllTrackListItem treats 0 as unsigned and DeliveryInfo
	 * treats 1 as signed.
	 */
	public long addToTrackList(String exp_nu, String exp_com_id,
			String exp_com_name, String latest_time, String latest_status,
			int color, String name, int signed) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_EXP_NU, exp_nu);
		initialValues.put(KEY_COM_ID, exp_com_id);
		initialValues.put(KEY_COM_NAME, exp_com_name);
		initialValues.put(KEY_LATESTTIME, latest_time);
		initialValues.put(KEY_LATESTSTATUS, latest_status);
		initialValues.put(KEY_COLOR, color);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_SIGNED, signed);

		long rowId = mDatabase.insert(TRACKLIST_TABLE, null, initialValues);

		if (rowId > 0) {
			DeliveryBroadcast broadcast = new DeliveryBroadcast();
			broadcast.sendBroadcast(mContext);
		}

		return rowId;
	}

	/**
	 * Removes only the tracklist row; its scan records stay in detail.
	 */
	public boolean deleteFromTrackList(int trackId) {
		boolean ret = mDatabase.delete(TRACKLIST_TABLE, KEY_ROWID + "="
				+ trackId, null) > 0;

		if (ret) {
			DeliveryBroadcast broadcast = new DeliveryBroadcast();
			broadcast.sendBroadcast(mContext);
		}

		return ret;
	}

	/**
	 * Changes only latest_time and latest_status. Returns false, and sends no broadcast, when no
	 * row has this id.
	 */
	public boolean updateDeliveryStatus(int trackId, String latestTime,
			String latestStatus) {
		ContentValues args = new ContentValues();
		args.put(KEY_LATESTTIME, latestTime);
		args.put(KEY_LATESTSTATUS, latestStatus);

		boolean ret = mDatabase.update(TRACKLIST_TABLE, args, KEY_ROWID + "="
				+ trackId, null) > 0;

		if (ret) {
			DeliveryBroadcast broadcast = new DeliveryBroadcast();
			broadcast.sendBroadcast(mContext);
		}

		return ret;
	}

	public boolean updateDeliverySigned(int trackId, int signed) {
		ContentValues args = new ContentValues();
		args.put(KEY_SIGNED, signed);

		boolean ret = mDatabase.update(TRACKLIST_TABLE, args, KEY_ROWID + "="
				+ trackId, null) > 0;

		if (ret) {
			DeliveryBroadcast broadcast = new DeliveryBroadcast();
			broadcast.sendBroadcast(mContext);
		}

		return ret;

	}

	/**
	 * Rewrites every tracklist column from info. The signed flag goes in as a boolean here, while
	 * addToTrackList and updateDeliverySigned pass an int.
	 */
	public boolean updateDeliveryInfo(DeliveryInfo info, long trackId) {
		ContentValues args = new ContentValues();
		args.put(KEY_EXP_NU, info.getExpressNu());
		args.put(KEY_COM_ID, info.getCompanyId());
		args.put(KEY_COM_NAME, info.getExpComName());
		args.put(KEY_LATESTTIME, info.getLatestTime());
		args.put(KEY_LATESTSTATUS, info.getLatestStatus());
		args.put(KEY_COLOR, info.getColor());
		args.put(KEY_NAME, info.getName());
		args.put(KEY_SIGNED, info.isSigned());

		boolean ret = mDatabase.update(TRACKLIST_TABLE, args, KEY_ROWID + "="
				+ trackId, null) > 0;

		if (ret) {
			DeliveryBroadcast broadcast = new DeliveryBroadcast();
			broadcast.sendBroadcast(mContext);
		}

		return ret;
	}

	/**
	 * Returns -1 when nothing matches. The schema allows duplicate number and company pairs; in
	 * that case, the first row the query yields wins. A null argument reaches SQL as the text
	 * "null" through String.valueOf.
	 */
	public int fetchTrackId(String expressNumber, String companyId) {
		int rowId = -1;

		Cursor cursor = mDatabase
				.query(false, TRACKLIST_TABLE, new String[] { KEY_ROWID },
						KEY_EXP_NU + "=? and " + KEY_COM_ID + "=?",
						new String[] { String.valueOf(expressNumber),
								String.valueOf(companyId) },
						null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rowId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ROWID));
			}
			cursor.close();
		}

		return rowId;
	}

	/**
	 * Returns null when no row has this id or when its latest_time is null.
	 */
	public String fetchLatestUpdateTime(int trackId) {
		String time = null;
		// 查询
		Cursor cursor = mDatabase.query(false, TRACKLIST_TABLE,
				new String[] { KEY_LATESTTIME }, KEY_ROWID + "=" + trackId,
				null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getString(cursor
						.getColumnIndexOrThrow(KEY_LATESTTIME));
			}
			cursor.close();
		}

		return time;
	}

	/**
	 * MODE_UNSIGNED_TRACKLIST limits the result to unsigned rows; any other mode returns every
	 * row. Rows are newest first because _id only grows.
	 */
	public Cursor fetchAllTrackListItem(int mode) {
		String where = null;

		if (mode == Configure.MODE_UNSIGNED_TRACKLIST) {
			where = KEY_SIGNED + "=0";
		}

		// The cursor is left before the first row and belongs to the caller, who must close it.
		return mDatabase.query(TRACKLIST_TABLE, new String[] { KEY_ROWID,
				KEY_COM_NAME, KEY_EXP_NU, KEY_COM_ID, KEY_LATESTTIME,
				KEY_LATESTSTATUS, KEY_COLOR, KEY_NAME, KEY_SIGNED }, where,
				null, null, null, "_id DESC");
	}

	/**
	 * Matches on the company name, whereas isDeliveryInTrack and fetchTrackId match on the company
	 * id.
	 */
	public boolean isTrackExist(String comName, String nu) {
		boolean ret = false;

		Cursor c = mDatabase.query(TRACKLIST_TABLE, new String[] { "exp_com_name", "exp_nu" }, "exp_com_name = ? AND exp_nu = ?", new String[] { String.valueOf(comName), String.valueOf(nu) }, null, null, null);

		if (c.moveToFirst()) {
			ret = true;
		}

		c.close();

		return ret;
	}

	/**
	 * The cursor is already moved to the first row. On no match it is empty, so check getCount
	 * before reading, and close it afterwards. The columns are the ones DeliveryInfo's cursor
	 * constructor reads.
	 */
	public Cursor fetchTrackListItem(int trackId) {
		Cursor cursor = mDatabase.query(
			false, 
			TRACKLIST_TABLE,
			new String[] {
				KEY_ROWID, 
				KEY_EXP_NU, 
				KEY_COM_ID, 
				KEY_COM_NAME, 
				KEY_LATESTTIME,
				KEY_LATESTSTATUS, 
				KEY_COLOR, 
				KEY_NAME, 
				KEY_SIGNED },
				KEY_ROWID + "=" + trackId, 
				null, 
				null, 
				null, 
				null, 
				null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * True when at least one row matches, which gives the same answer as fetchTrackId returning
	 * something other than -1.
	 */
	public boolean isDeliveryInTrack(String expressNumber, String companyId) {
		boolean ret = false;

		Cursor cursor = mDatabase.query(true, TRACKLIST_TABLE, new String[] {
				KEY_ROWID, KEY_EXP_NU, KEY_COM_ID, KEY_LATESTTIME,
				KEY_LATESTSTATUS, KEY_COLOR, KEY_NAME, KEY_SIGNED }, KEY_EXP_NU
				+ "=? and " + KEY_COM_ID + "=?", new String[] {
				String.valueOf(expressNumber), String.valueOf(companyId) },
				null, null, null, null);
		if (cursor != null) {
			ret = cursor.moveToFirst();
			cursor.close();
		}

		return ret;
	}

	/**
	 * Inserts one scan record. If close has nulled the database, it reopens it using the stored
	 * context. The cast keeps a failed insert as -1.
	 */
	public int addToDetails(int trackId, String time, String status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRACK_ID, trackId);
		initialValues.put(KEY_TIME, time);
		initialValues.put(KEY_STATUS, status);

		if (mDatabase == null) {
			if (mDbHelper == null) {
				mDbHelper = new DatabaseHelper(mContext);
			}

			mDatabase = mDbHelper.getWritableDatabase();
		}

		return (int) mDatabase.insert(DETAIL_TABLE, null, initialValues);
	}

	/**
	 * Removes all scans of one track. Returns false when it had none.
	 */
	public boolean deleteFromDetails(int trackId) {
		return mDatabase.delete(DETAIL_TABLE, KEY_TRACK_ID + "=" + trackId,
				null) > 0;
	}

	/**
	 * Ordered by _id descending, so the most recently inserted scan comes first. The cursor is
	 * moved to the first row, and the caller must close it.
	 */
	public Cursor fetchDetails(int trackId) {
		Cursor cursor = mDatabase.query(false, DETAIL_TABLE, new String[] {
				KEY_ROWID, KEY_TRACK_ID, KEY_TIME, KEY_STATUS }, KEY_TRACK_ID
				+ "=" + trackId, null, null, null, KEY_ROWID + " DESC", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs only when the database file is first created, and builds both tables.
			db.execSQL(TRACKLIST_CREATE);
			db.execSQL(DETAIL_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Every tracked delivery and its scans are lost on upgrade; onCreate then runs both
			// create statements.
			db.execSQL("DROP TABLE IF EXISTS " + TRACKLIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DETAIL_TABLE);
			onCreate(db);
		}

	}

}
