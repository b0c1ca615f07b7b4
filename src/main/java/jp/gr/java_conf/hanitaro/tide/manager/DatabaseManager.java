/*
 * Shares one lazily opened writable SQLiteDatabase across callers through a singleton, reopening
 * it through the helper when it is missing or has been closed.
 */
package jp.gr.java_conf.hanitaro.tide.manager;

import android.database.sqlite.SQLiteDatabase;

import jp.gr.java_conf.hanitaro.tide.db.DataBaseHelper;

public class DatabaseManager {

	private static DatabaseManager instance = new DatabaseManager();

	private DataBaseHelper dbhelper;

	private SQLiteDatabase db;

	private DatabaseManager(){
	}

	public static DatabaseManager getInstance() {
		// Each call replaces the helper with a new one on the application context. The cached db
		// field is kept.
		instance.dbhelper = new DataBaseHelper(ContextManager.getInstance().getApplicationContext());
		return instance;
	}

	public SQLiteDatabase openDatabase() {
		if (db == null) {
			db = dbhelper.getWritableDatabase();
		}
		if (!db.isOpen()) {
			db = dbhelper.getWritableDatabase();
		}
		return db;
	}

	public int getDbVersion(){
		return openDatabase().getVersion();
	}
}
