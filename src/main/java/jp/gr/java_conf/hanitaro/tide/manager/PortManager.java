/*
 * Reads countries, prefectures and ports from the shared tide database. Results come back either
 * as Port objects or as two parallel string arrays, where index 0 holds ids and index 1 holds
 * names at the same position. Every query obtains the database through DatabaseManager and closes
 * its cursor before returning. Ids are concatenated into the SQL as text, so string ids passed in
 * must be plain numbers. getPort falls back to the first port of the locale's country when an id
 * is missing, and that fallback throws if it also finds nothing.
 */
package jp.gr.java_conf.hanitaro.tide.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.gr.java_conf.hanitaro.tide.Port;

public class PortManager {

	/**
	 * Size of the array getNearPortList returns, regardless of how many ports exist.
	 */
	private static final int NEAR_PORT_COUNT = 30;

	private static final PortManager instance = new PortManager();

	private PortManager() {
	}

	public static PortManager getInstance() {
		return instance;
	}

	public String[][] getKuniList() {

		SQLiteDatabase db = openDatabase();

		String sql = "select distinct countries._id as _id, countries.name as name from countries";

		Cursor cursor = db.rawQuery(sql, null);

		// The do-while reads the current row before calling moveToNext, so this and the other list
		// methods require the query to return at least one row.
		cursor.moveToFirst();

		String[][] strs = new String[2][cursor.getCount()];

		int count = 0;

		do {
			strs[0][count] = cursor.getString(cursor.getColumnIndex("_id"));
			strs[1][count] = cursor.getString(cursor.getColumnIndex("name"));
			count++;
		} while (cursor.moveToNext());

		cursor.close();

		return strs;
	}

	public CharSequence getKenName(String kenid) {

		SQLiteDatabase db = openDatabase();

		// Returns the name from the first row matching the id. The query must match a row.
		Cursor cursor = db.query("prefectures", new String[] { BaseColumns._ID, "name"}, BaseColumns._ID + " = " + kenid, null, null, null, null);

		cursor.moveToFirst();

		String name = cursor.getString(cursor.getColumnIndex("name"));

		cursor.close();

		return name;
	}

	public String[][] getPortList(int kenId) {

		SQLiteDatabase db = openDatabase();

		// Rows come back ordered by _id, so index positions in the result follow id order. Only
		// _id and name are copied out.
		Cursor cursor = db.query(
				"ports",
				new String[] {
						BaseColumns._ID,
						"name",
						"longitude",
						"latitude",
						"average_sea_level",
						"jisa",
						"timezone"
				},
				"prefecture_id = " + kenId, null, null, null, BaseColumns._ID);

		String[][] strs = new String[2][cursor.getCount()];

		int count = 0;

		cursor.moveToFirst();

		do {
			strs[0][count] = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			strs[1][count] = cursor.getString(cursor.getColumnIndex("name"));
			count++;
		} while (cursor.moveToNext());

		cursor.close();

		return strs;
	}

	/**
	 * Same as getPortList(int), but across every prefecture.
	 */
	public String[][] getPortList() {

		SQLiteDatabase db = openDatabase();

		Cursor cursor = db.query(
				"ports",
				new String[] {
						BaseColumns._ID,
						"name",
						"longitude",
						"latitude",
						"average_sea_level",
						"jisa",
						"timezone"
				},
				null, null, null, null, BaseColumns._ID);

		String[][] strs = new String[2][cursor.getCount()];

		int count = 0;

		cursor.moveToFirst();

		do {
			strs[0][count] = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			strs[1][count] = cursor.getString(cursor.getColumnIndex("name"));
			count++;
		} while (cursor.moveToNext());

		cursor.close();

		return strs;
	}

	public String[][] getNearPortList(double lat, double lon) {

		SQLiteDatabase db = openDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(BaseColumns._ID).append(", ");
		sb.append("name").append(", ");
		sb.append("longitude").append(", ");
		sb.append("latitude").append(", ");
		// Squared Euclidean distance in degrees; the square root is left out because only the
		// ordering matters. For lat 35, lon 139, a port at 35.1, 139.2 scores 0.01 + 0.04 = 0.05.
		sb.append("(longitude - ").append(lon).append(")*(longitude - ").append(lon).append(")+");
		sb.append("(latitude - ").append(lat).append(")*(latitude - ").append(lat).append(") as distance ");
		sb.append("from ports order by distance");

		Cursor cursor = db.rawQuery(sb.toString(), null);

		cursor.moveToFirst();

		// Fixed at NEAR_PORT_COUNT slots. When fewer ports exist, the trailing entries stay null.
		String[][] strs = new String[2][NEAR_PORT_COUNT];

		int count = 0;

		// Stops after NEAR_PORT_COUNT rows or at the last row, whichever comes first.
		do {
			strs[0][count] = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			strs[1][count] = cursor.getString(cursor.getColumnIndex("name"));
			count++;
		} while ((count < NEAR_PORT_COUNT) && cursor.moveToNext());

		cursor.close();

		return  strs;
	}

	public Port getPort(int portId) {

		SQLiteDatabase db = openDatabase();

		Cursor cursor = db.query(
				"ports",
				new String[] {
						BaseColumns._ID,
						"name",
						"longitude",
						"latitude",
						"average_sea_level",
						"timezone",
						"jisa"
				},
				BaseColumns._ID + " = " + portId, null, null, null, null);

		Port port = null;

		boolean result = cursor.moveToFirst();

		if(result){
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

			String portName = cursor.getString(cursor.getColumnIndex("name"));

			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			double avg = cursor.getDouble(cursor.getColumnIndex("average_sea_level"));
			String tz = cursor.getString(cursor.getColumnIndex("timezone"));

			String jisa = cursor.getString(cursor.getColumnIndex("jisa"));
			// Only the hour part of jisa is used. "+9:00" splits to "+9", loses the plus sign, and
			// gives 9 * 15 = 135 as timeCorrect. A minus sign stays, so -5 gives -75.
			String jisas[] = jisa.split(":");
			jisa = jisas[0].replaceFirst("\\+", "");
			int timeCorrect = Integer.parseInt(jisa) * 15;
			port = new Port(id, portName, latitude, longitude, avg, tz, timeCorrect);
		}

		cursor.close();

		if(! result){
			return getPortFirst(portId); // データベースに無いIDだった場合はとりあえず最初のポートにする
		} else {
			return port;
		}
	}

	private Port getPortFirst(int portId) {

		SQLiteDatabase db = openDatabase();

		int countryId = EnvManager.getInstance().isEnglish() ? 2 : 1;

		Cursor cursor = db.query(
				"ports",
				new String[] {
						BaseColumns._ID,
						"name",
						"longitude",
						"latitude",
						"average_sea_level",
						"timezone",
						"jisa"
				},
				"country_id=" + countryId , null, null, null, null);

		Port port = null;

		// With no order by, the first row the database returns becomes the default port.
		boolean isSuccess = cursor.moveToFirst();

		if(isSuccess){
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

			String portName = cursor.getString(cursor.getColumnIndex("name"));

			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			double avg = cursor.getDouble(cursor.getColumnIndex("average_sea_level"));
			String tz = cursor.getString(cursor.getColumnIndex("timezone"));
			String jisa = cursor.getString(cursor.getColumnIndex("jisa"));
			String jisas[] = jisa.split(":");
			jisa = jisas[0].replaceFirst("\\+", "");
			int timeCorrect = Integer.parseInt(jisa) * 15;
			port = new Port(id, portName, latitude, longitude, avg, tz, timeCorrect);
		}

		cursor.close();

		// portId is used only in the exception message, tying the failure to the id that triggered
		// the fallback.
		if(isSuccess){
			return port;
		} else {
			// ポートテーブルがなんかおかしい場合はこのエラーになる
			throw new RuntimeException("Ports table error... portId:[" + portId + "]");
		}
	}

	/**
	 * Goes through DatabaseManager.getInstance each time, which rebuilds its helper but reuses its
	 * open database.
	 */
	private SQLiteDatabase openDatabase() {
		return DatabaseManager.getInstance().openDatabase();
	}

	public String[][] getKenList(int kuniid) {

		SQLiteDatabase db = openDatabase();

		// Joining with ports keeps only prefectures that have at least one port. distinct
		// collapses the one row per port that the join produces, so a prefecture with three ports
		// appears once.
		String sql = "select distinct prefectures._id as _id, prefectures.name as name from prefectures, ports where prefectures.country_id = " + kuniid + " and prefectures._id = ports.prefecture_id";

		Cursor cursor = db.rawQuery(sql, null);

		cursor.moveToFirst();

		String[][] strs = new String[2][cursor.getCount()];

		int count = 0;

		do {
			strs[0][count] = cursor.getString(cursor.getColumnIndex("_id"));
			strs[1][count] = cursor.getString(cursor.getColumnIndex("name"));
			count++;
		} while (cursor.moveToNext());

		cursor.close();
		return strs;
	}

	public CharSequence getKuniName(String kuniid) {
		SQLiteDatabase db = openDatabase();

		Cursor cursor = db.query("countries", new String[] { BaseColumns._ID, "name" }, BaseColumns._ID + " = " + kuniid, null, null, null, null);

		cursor.moveToFirst();

		String name = cursor.getString(cursor.getColumnIndex("name"));
		cursor.close();

		return name;
	}

	public PortIdHolder getPortIdHolder(int portId) {

		SQLiteDatabase db = openDatabase();

		Cursor c = db.query("ports", new String[] {BaseColumns._ID, "country_id", "prefecture_id"}, BaseColumns._ID + " = " + portId, null, null, null, null);

		// Assumes the port id exists. The country and prefecture ids come from the same ports row.
		c.moveToFirst();

		int port_id = c.getInt(c.getColumnIndex(BaseColumns._ID));
		int ken_id = c.getInt(c.getColumnIndex("prefecture_id"));
		int kuni_id = c.getInt(c.getColumnIndex("country_id"));

		c.close();

		return new PortIdHolder(port_id, ken_id, kuni_id);
	}

	/**
	 * Groups a port's own id with its prefecture id (as stateId) and its country id, as read by
	 * getPortIdHolder.
	 */
	public static class PortIdHolder {
		public int portId;
		public int stateId;
		public int countryId;

		PortIdHolder(int portId, int stateId, int countryId) {
			this.portId = portId;
			this.stateId = stateId;
			this.countryId = countryId;
		}
	}
}
