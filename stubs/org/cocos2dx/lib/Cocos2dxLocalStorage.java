/* Replacement for the cocos2d-x engine's local storage, which is not here: the same key/value store
   in the named SQLite database and table, so the older version's data can be read. */
package org.cocos2dx.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Cocos2dxLocalStorage {
	private static SQLiteOpenHelper sHelper;
	private static String sTable;

	public static boolean init(Context context, String databaseName, String tableName) {
		sTable = tableName;
		sHelper = new SQLiteOpenHelper(context, databaseName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + sTable + "(key TEXT PRIMARY KEY,value TEXT);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	public static String getItem(String key) {
		try (Cursor cursor = sHelper.getReadableDatabase().rawQuery(
				"SELECT value FROM " + sTable + " WHERE key=?", new String[] { key })) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public static void destroy() {
		sHelper.close();
	}
}
