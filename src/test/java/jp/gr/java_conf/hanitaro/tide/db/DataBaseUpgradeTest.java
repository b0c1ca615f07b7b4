/*
 * Builds an old-schema "tide2" database at a chosen user version, then lets DatabaseManager open
 * it and checks that it ends at version 4. The version 1 case has Japanese coordinates stored as
 * degrees.minutes and bookmarks in the port_list preferences, and both must be converted. The
 * version 2 case checks that port 236's constants are replaced and that no bookmarks appear.
 * Closing the shared database before and after each test makes the next open read the file just
 * written.
 */
package jp.gr.java_conf.hanitaro.tide.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.gr.java_conf.hanitaro.tide.manager.DatabaseManager;

/**
 * Databases of older versions, opened by the app, end at version 4.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseUpgradeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * DatabaseManager keeps its database open across tests; closed, it opens the file of the test
     * that asks next, so neither an earlier test's database nor this test's old one is seen.
     */
    @Before
    @After
    public void closeTheDatabase() {
        DatabaseManager.getInstance().openDatabase().close();
    }

    /** A database of the given version: Japanese coordinates as degrees.minutes until version 2. */
    private void oldDatabase(int version) {
        // Deleting first makes openOrCreate start from an empty file; the tests expect
        // DatabaseManager to open this same name.
        context.deleteDatabase("tide2");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tide2"), null);
        db.execSQL("CREATE TABLE ports (_id integer primary key, country_id integer, prefecture_id integer, name text, "
                + "latitude real, longitude real, average_sea_level real, jisa text, timezone text)");
        db.execSQL("CREATE TABLE harmonics (_id integer primary key, amplitudes text, lags text)");
        // Tokyo's 35.3 and 139.45 are degrees.minutes, 35°30' and 139°45', which the upgrade
        // should turn into 35.5 and 139.75; San Francisco is already decimal.
        db.execSQL("INSERT INTO ports VALUES(321, 1, 13, 'Tokyo', 35.3, 139.45, 144.9, '+09:00', 'Asia/Tokyo')");
        db.execSQL("INSERT INTO ports VALUES(1001, 2, 101, 'San Francisco', 37.806, -122.465, 94.0, '-08:00', 'America/Los_Angeles')");
        db.execSQL("INSERT INTO harmonics VALUES(236, '1,2', '3,4')");
        // The user version stored here is what the opening side compares to decide which upgrade
        // steps to run.
        db.setVersion(version);
        db.close();
    }

    private static String query(String sql) {
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined with commas and rows with a space, e.g. "321,35.5,139.75
                // 1001,...".
                sb.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : " ");
            }
        }
        cursor.close();
        return sb.toString().trim();
    }

    @Test
    public void versionOneGetsDecimalCoordinatesAndBookmarksFromThePortLists() {
        oldDatabase(1);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("port_list1", "1001").putString("port_list2", "-1").putString("port_list3", "321").apply();

        assertEquals(4, DatabaseManager.getInstance().getDbVersion());
        assertEquals("321,35.5,139.75 1001,37.806,-122.465", query("select _id, latitude, longitude from ports order by _id"));
        assertEquals("1001,0 321,1", query("select port_id, sort_no from bookmarks order by sort_no"));
    }

    @Test
    public void versionTwoGetsTheNewConstantsOfPort236() {
        oldDatabase(2);

        assertEquals(4, DatabaseManager.getInstance().getDbVersion());
        String amplitudes = query("select amplitudes from harmonics where _id = 236");
        // The two-value row '1,2' is replaced by 40 amplitudes starting with 19.1.
        assertEquals(40, amplitudes.split(",").length);
        assertEquals("19.1", amplitudes.split(",")[0]);
        // The bookmarks table must exist, since the query would throw otherwise, but it stays
        // empty without port_list preferences.
        assertEquals("", query("select port_id from bookmarks"));
    }
}
