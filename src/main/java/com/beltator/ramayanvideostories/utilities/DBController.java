package com.beltator.ramayanvideostories.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltator.ramayanvideostories.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The local database: one table holding every record type (DB_COL_TYPE), each DB_COL_* column as
 * text. A query is a map of column to value; a row matches when every pair matches. Values are
 * always bound as parameters.
 */
public class DBController extends SQLiteOpenHelper {
	public static final String DB_NAME = "ramayanvideostories.db";
	public static final String TABLE = "records";
	public static final String[] COLUMNS = {MainActivity.DB_COL_TYPE, MainActivity.DB_COL_SRV_ID, MainActivity.DB_COL_FOREIGN_KEY,
			MainActivity.DB_COL_NAME, MainActivity.DB_COL_TITLE, MainActivity.DB_COL_SUB, MainActivity.DB_COL_CONTENT,
			MainActivity.DB_COL_TIMESTAMP, MainActivity.DB_COL_CAPTION, MainActivity.DB_COL_URL, MainActivity.DB_COL_LOCATION,
			MainActivity.DB_COL_EMAIL, MainActivity.DB_COL_PHONE, MainActivity.DB_COL_EXTRA_1, MainActivity.DB_COL_EXTRA_2,
			MainActivity.DB_COL_EXTRA_3, MainActivity.DB_COL_EXTRA_4, MainActivity.DB_COL_EXTRA_5, MainActivity.DB_COL_EXTRA_6,
			MainActivity.DB_COL_EXTRA_7, MainActivity.DB_COL_EXTRA_8, MainActivity.DB_COL_EXTRA_9, MainActivity.DB_COL_EXTRA_10};

	SQLiteDatabase db;

	public DBController(Context context) {
		super(context, DB_NAME, null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + MainActivity.DB_COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String col : COLUMNS) sql.append(", ").append(col).append(" TEXT");
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/** True while the database takes writes. */
	public boolean isAvailale() {
		return isOpen() && !db.isReadOnly();
	}

	/** Builds "a = ? AND b IS NULL ..." for the map and fills args with its non-null values. */
	String where(HashMap<String, String> map, ArrayList<String> args) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 0) sb.append(" AND ");
			if (e.getValue() == null) sb.append(e.getKey()).append(" IS NULL");
			else {
				sb.append(e.getKey()).append(" = ?");
				args.add(e.getValue());
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** The rows that match every pair of the map, in insertion order, each a map of column to value. */
	public ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> map) {
		ArrayList<String> args = new ArrayList<String>();
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		Cursor c = db.query(TABLE, null, where(map, args), args.toArray(new String[0]), null, null, MainActivity.DB_COL_ID);
		try {
			while (c.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
				records.add(row);
			}
		} finally {
			c.close();
		}
		return records;
	}

	/** Row id of the first match, or null when none matches. */
	public String retrieveId(HashMap<String, String> map) {
		ArrayList<HashMap<String, String>> records = retrieveRecords(map);
		return records.isEmpty() ? null : records.get(0).get(MainActivity.DB_COL_ID);
	}

	/** Inserts the map as a new row and returns its row id. */
	public String insertRecord(HashMap<String, String> map) {
		return String.valueOf(db.insert(TABLE, null, values(map)));
	}

	/** Sets the map's columns on the row with that id. */
	public void updateRecord(String id, HashMap<String, String> map) {
		db.update(TABLE, values(map), MainActivity.DB_COL_ID + " = ?", new String[]{id});
	}

	public void deleteRecord(HashMap<String, String> map) {
		ArrayList<String> args = new ArrayList<String>();
		db.delete(TABLE, where(map, args), args.toArray(new String[0]));
	}

	ContentValues values(HashMap<String, String> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> e : map.entrySet()) values.put(e.getKey(), e.getValue());
		return values;
	}
}
