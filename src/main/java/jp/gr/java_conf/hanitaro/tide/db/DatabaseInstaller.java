/*
 * Builds and migrates the tide SQLite database: install runs a seed script from the app assets,
 * and each upgrade method moves the data one version step, as its name shows. Each upgrade takes
 * an isTransaction flag; when true the method opens and ends its own transaction, otherwise its
 * writes go into whatever transaction the caller already holds.
 */
package jp.gr.java_conf.hanitaro.tide.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The first install of the database, and the upgrade steps that move the schema and data from
 * one version to the next.
 */
public class DatabaseInstaller {

    /**
     * Creates the current version's tables and rows from the seed asset, one SQL statement a line.
     */
    public static void install(Context context, SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("tide2.sql"), StandardCharsets.UTF_8))) {
            String line;
            // Each line is handed to execSQL whole, so the asset must keep exactly one complete
            // statement per line.
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
        } catch (IOException e) {
            // Rethrown unchecked because the method declares no checked exceptions, so a missing
            // or unreadable asset stops the install.
            throw new RuntimeException(e);
        }
    }

    public static void upgrade1to2(Context context, SQLiteDatabase db, boolean isTransaction) {
        // 座標が60進数だったのを10進数に直す。
        // 日本だけ。

        // データ読み込み
        List<DataBaseHelper.UpPort> ports = new ArrayList<>();
        // Only ports with country_id 1 are converted; every other row keeps its stored
        // coordinates.
        Cursor cursor = db.rawQuery("select _id, longitude, latitude from ports where country_id = 1", null);
        cursor.moveToFirst();
        do {
            double srcLati = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double srcLongi = cursor.getDouble(cursor.getColumnIndex("longitude"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // 北緯は整数分＋小数部*100/60。
            double integer = new BigDecimal(String.valueOf(srcLati)).setScale(0, BigDecimal.ROUND_DOWN).doubleValue();
            // Example: 35.30 truncates to 35, the fraction 0.30 becomes 0.30*100/60 = 0.5, giving
            // 35.5; ROUND_DOWN truncates toward zero, so -35.30 gives -35.5 the same way.
            double decimal = srcLati - integer;
            srcLati = integer  + decimal * 100 / 60;

            // 東経は整数分＋小数部*100/60。
            integer = new BigDecimal(String.valueOf(srcLongi)).setScale(0, BigDecimal.ROUND_DOWN).doubleValue();
            decimal = srcLongi - integer;
            srcLongi = integer  + decimal * 100 / 60;

            // 追加
            ports.add(new DataBaseHelper.UpPort(id, srcLati, srcLongi));

        } while (cursor.moveToNext());
        cursor.close();

        // データ書き込み
        if (isTransaction) db.beginTransaction();
        // All rows are read and the cursor closed before any write, so no update runs while the
        // query is still open.
        try {
            for (DataBaseHelper.UpPort port : ports) {
                ContentValues values = new ContentValues();
                values.put("latitude", port.latitude);
                values.put("longitude", port.longitude);
                db.update("ports", values, "_id = " + port._id, null);
            }
            if (isTransaction) db.setTransactionSuccessful();
        } finally {
            // If an update throws, the transaction ends without being marked successful and every
            // port update in it is rolled back.
            if (isTransaction) db.endTransaction();
        }
    }

    public static void upgrade2to3(Context context, SQLiteDatabase db, boolean isTransaction) {
        if (isTransaction) db.beginTransaction();
        try {
            // _id 236 の調和定数（振幅・遅角）を更新。
            ContentValues values = new ContentValues();
            values.put("amplitudes", "19.1,1.5,1.1,1.1,0.9,2.7,0.6,15.02,0.8,0.6,0.3,4.6,0.2,13.49,0.2,0.1,0.8,0.8,0.6,1.6,1.9,10.8,2.0,0.5,58.38,1.1,2.5,2.0,26.64,0.7,7.7,0.8,0.8,1.0,0.5,0.8,2.5,1.7,0.8,1.1");
            values.put("lags", "148.2,315.5,141.0,237.6,204.1,218.5,222.7,244.37,277.6,238.7,302.3,244.8,152.3,230.73,212.0,247.2,275.4,4.3,314.6,257.8,300.8,263.0,260.2,237.6,264.43,253.1,261.3,303.2,293.99,265.8,293.4,112.9,130.3,350.1,256.1,151.8,4.8,37.8,181.7,212.2");
            // Replaces both comma-separated lists of row 236 together; each holds 40 values, and
            // no other row changes.
            db.update("harmonics", values, "_id = 236", null);

            if (isTransaction) db.setTransactionSuccessful();
        } finally {
            if (isTransaction) db.endTransaction();
        }
    }

    public static void upgrade3to4(Context context, SQLiteDatabase db, boolean isTransaction) {
        if (isTransaction) db.beginTransaction();
        try {
            // お気に入りテーブル作成
            db.execSQL("CREATE TABLE bookmarks (_id integer primary key autoincrement, port_id integer, sort_no integer)");

            // すでに登録されてる地点は、お気に入り登録しておく。
            int no = 0;
            // Stored bookmark choices port_list1 to port_list3 are copied in that order, numbering
            // sort_no only for those that are set, e.g. with only list 1 and list 3 set they get
            // sort_no 0 and 1.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            int port_id;
            
            // 1つ目タイド
            port_id = Integer.parseInt(pref.getString("port_list1", "-1"));
            // The preference is stored as a string, with "-1" meaning unset; a non-numeric value
            // makes parseInt throw NumberFormatException.
            if (port_id != -1) {
                db.execSQL("INSERT INTO bookmarks(port_id, sort_no) VALUES(" + port_id + ", " + no++ + ")");
            }

            // 2つ目タイド
            port_id = Integer.parseInt(pref.getString("port_list2", "-1"));
            if (port_id != -1) {
                db.execSQL("INSERT INTO bookmarks(port_id, sort_no) VALUES(" + port_id + ", " + no++ + ")");
            }

            //３つ目タイド
            port_id = Integer.parseInt(pref.getString("port_list3", "-1"));
            if (port_id != -1) {
                // No increment here since this is the last slot.
                db.execSQL("INSERT INTO bookmarks(port_id, sort_no) VALUES(" + port_id + ", " + no + ")");
            }

         } finally {
            if (isTransaction) db.setTransactionSuccessful();
            if (isTransaction) db.endTransaction();
        }
    }
}
