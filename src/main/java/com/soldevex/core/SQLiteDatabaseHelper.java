/*
 * Opens a database at fixed schema version 1 and runs the supplied statements when the file is
 * first created; onUpgrade does nothing.
 */
package com.soldevex.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDatabaseHelper extends SQLiteOpenHelper {
	private String[] createSqls = null;

	public SQLiteDatabaseHelper(Context context, String database) {
		this(context, database, null);
	}

	public SQLiteDatabaseHelper(Context context, String database, String[] createSqls) {
		super(context, database, null, 1);
		this.createSqls = createSqls;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With no statements the database starts empty; otherwise they run in array order, so
		// tables referenced later must be created first.
		if (this.createSqls != null) {
			for (String sql : this.createSqls) {
				db.execSQL(sql);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
