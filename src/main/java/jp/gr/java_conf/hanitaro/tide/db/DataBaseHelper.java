/*
 * Opens the tide2 SQLite database at schema version 4, handing first-time creation and migrations
 * to DatabaseInstaller with the context saved at construction. SQLiteOpenHelper calls onCreate or
 * onUpgrade when a connection is opened and the file is new or older than version 4.
 */
package jp.gr.java_conf.hanitaro.tide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static String DB_PATH = "/data/data/jp.gr.java_conf.hanitaro.tide/databases/";

	private static String DB_NAME ="tide2";

	private static final int DB_VERSION = 4;

	private SQLiteDatabase mDataBase;

	private Context context;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Deletes any file named tide in the databases directory before installing. A failure
			// is ignored so installation still runs.
			new File(DB_PATH + "tide").delete();
		} catch (Exception e) {
		}
		DatabaseInstaller.install(context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Tide4Android", "DataBaseHelper#onUpgrade");
		// DB Version1
		if (oldVersion == 1 && newVersion >= 2) {
			DatabaseInstaller.upgrade1to2(context, db, true);
		}
		// DB Version 2
		if (oldVersion <= 2 && newVersion >= 3) {
			DatabaseInstaller.upgrade2to3(context, db, true);
		}
		// DB Version 3
		if (oldVersion <= 3 && newVersion == 4) {
			DatabaseInstaller.upgrade3to4(context, db, true);
		}
	}

	@Override
	public synchronized void close() {

		if(mDataBase != null)
			mDataBase.close();

		super.close();

	}

	static class UpPort {

		public UpPort(long id, double latitude, double longitude) {
			this._id       = id;
			this.latitude  = latitude;
			this.longitude = longitude;
		}

		long   _id;
		double latitude;
		double longitude;
	}
}
