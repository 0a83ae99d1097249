/*
 * Stores application exceptions in a SQLite file in the app's files directory, in one table of id,
 * package and name. initialize must run first: it opens the shared static database and creates the
 * table if sqlite_master has no entry for it. Every other method uses that handle. Changes go
 * through executeUpdate, which commits each statement in its own transaction. Reads go through
 * rawQuery cursors that the callers close.
 */
package com.tf.wakeongesture.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tf.wakeongesture.model.ApplicationException;

import java.io.File;
import java.util.ArrayList;

public class DatabaseLayer {
	private static class TableExceptions {
		public static final String TABLE_NAME = "exceptions";
		public static final String ID = "id";
		public static final String PACKAGE = "package";
		public static final String NAME = "name";
	
		public static void create() {
			executeUpdate(
				"CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PACKAGE + " TEXT, " + NAME + " TEXT)"
			);
		}
	}
	
	private static SQLiteDatabase database;
	
	public static void initialize(Context context) {
		database = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir().getAbsolutePath() + "/database.db"), null);
		
		// Create the database tables on first run
		if (!isTablePresent(TableExceptions.TABLE_NAME)) {
			TableExceptions.create();
		}
	}
	
	public static long addException(String packageName, String name) {
		executeUpdate("INSERT INTO " + TableExceptions.TABLE_NAME + " (" + TableExceptions.PACKAGE + ", " + TableExceptions.NAME + ") VALUES (?, ?)", new Object[] { packageName, name });
		
		// AUTOINCREMENT ids only grow, so the highest id is taken as the row just inserted; if the
		// table is empty, -1 is returned.
		Cursor cursor = executeQuery("SELECT " + TableExceptions.ID + " FROM " + TableExceptions.TABLE_NAME + " ORDER BY " + TableExceptions.ID + " DESC LIMIT 1");
		long id = -1;
		if (cursor.moveToFirst()) {
			id = cursor.getLong(0);
		}
		cursor.close();
		return id;
	}
	
	public static ArrayList<ApplicationException> getAllExceptions() {
		ArrayList<ApplicationException> exceptions = new ArrayList<ApplicationException>();
		// Rows come back sorted by name and are read by column name, so the column order in the
		// table does not matter.
		Cursor cursor = executeQuery("SELECT * FROM " + TableExceptions.TABLE_NAME + " ORDER BY " + TableExceptions.NAME);
		
		while (cursor.moveToNext()) {
			exceptions.add(
				new ApplicationException(
					cursor.getLong(cursor.getColumnIndex(TableExceptions.ID)),
					cursor.getString(cursor.getColumnIndex(TableExceptions.PACKAGE)),
					cursor.getString(cursor.getColumnIndex(TableExceptions.NAME))
				)
			);
		}
		
		cursor.close();
		
		return exceptions;
	}
	
	public static void removeException(long id) {
		executeUpdate("DELETE FROM " + TableExceptions.TABLE_NAME + " WHERE " + TableExceptions.ID + " = '" + id + "'");
	}
	
	private static boolean isTablePresent(String tableName) {
		Cursor cursor = executeQuery("SELECT * FROM sqlite_master WHERE name = '" + tableName + "'");
    	boolean result = cursor.getCount() > 0;
    	cursor.close();
    	return result;
    }
	
    private static void executeUpdate(String sql) {
    	// The begin and end calls bracket each statement, and marking it successful before ending
    	// is what commits it.
    	database.beginTransaction();
    	database.execSQL(sql);
    	database.setTransactionSuccessful();
    	database.endTransaction();
    }
    
    // Runs a statement with bound arguments
    private static void executeUpdate(String sql, Object[] bindArgs) {
    	database.beginTransaction();
    	database.execSQL(sql, bindArgs);
    	database.setTransactionSuccessful();
    	database.endTransaction();
    }
    
    /**
     * No arguments are bound here, and the caller must close the returned cursor.
     */
    private static Cursor executeQuery(String sql) {
    	return database.rawQuery(sql, null);
    }
}
