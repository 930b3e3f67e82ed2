/*
 * Keeps string values by name in one SQLite table, store, whose primary key is name. Each call
 * opens the database, runs one statement and closes it again. The methods are synchronized, so one
 * call's close cannot run while another is using the database.
 */
package com.brisato.payment.gen.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库存储
 *  A key/value table in the SQLite database "brisato_store.db".
 */
public final class KeyValueStore extends SQLiteOpenHelper {

	public KeyValueStore(Context context) {
		super(context, "brisato_store.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE store (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return the kept value, or defValue when the key holds none
	 */
	public synchronized String getValue(String key, String defValue) {
		String value = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM store WHERE name = ?",
				new String[] { key });
		try {
			// name is the primary key, so at most one row matches.
			if (cursor.moveToFirst())
				value = cursor.getString(0);
		} finally {
			cursor.close();
			close();
		}
		// A stored NULL value and a missing row both give defValue.
		return value != null ? value : defValue;
	}

	public synchronized void putValue(String key, String value) {
		// INSERT OR REPLACE overwrites the row for an existing name instead of failing on the
		// primary key.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO store (name, value) VALUES (?, ?)",
				new Object[] { key, value });
		close();
	}

	public synchronized void removeValue(String key) {
		getWritableDatabase().execSQL("DELETE FROM store WHERE name = ?", new Object[] { key });
		close();
	}
}
