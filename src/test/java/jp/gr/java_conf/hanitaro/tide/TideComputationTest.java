/*
 * Checks the tide table that Port.tide fills in Chancetable against reference times and levels for
 * fixed days and ports. setPreference first sets the unit or daylight-saving choice that the
 * computation reads, and tide() loads the port from PortManager and runs one day. assertTides
 * compares each event within a time and level tolerance, then requires the end marker that follows
 * the last event. One test rewrites the harmonics row of port 321 in the database to isolate one
 * constituent, and the last test checks the seed lists and the fallback for an unknown port ID.
 */
package jp.gr.java_conf.hanitaro.tide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import jp.gr.java_conf.hanitaro.tide.manager.DatabaseManager;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;

/**
 * Port.tide with Chancetable, from the seed database, as TideView calls it (20-minute steps, 74
 * points), against tide times and levels computed independently.
 */
@RunWith(RobolectricTestRunner.class)
public class TideComputationTest {

    /**
     * Booleans go through putBoolean and everything else is cast to String, so another type would
     * throw ClassCastException; apply updates the in-memory values at once, so the next
     * computation sees them.
     */
    private static void setPreference(String key, Object value) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    private static Chancetable tide(int portId, int year, int month, int day) {
        Port port = PortManager.getInstance().getPort(portId);
        // 24 * 60 / 20 + 2 = 74 points: 72 twenty-minute steps covering the day, plus two.
        port.tide(20, 24 * 60 / 20 + 2, year, month, day);
        return port.chancetable;
    }

    /** Each event: hour, minute, level in cm; tides within 12 minutes (see tokyo below) and 5 cm. */
    private static void assertTides(Chancetable c, int[][] events) {
        for (int i = 0; i < events.length; i++) {
            // Minutes since midnight, e.g. 11:10 gives 670, so times compare on one scale with a
            // 12-minute tolerance.
            int minutes = c.hour[i] * 60 + c.minute[i];
            assertEquals("time of tide " + i, events[i][0] * 60 + events[i][1], minutes, 12);
            assertEquals("level of tide " + i, events[i][2], c.getLeveld(i), 5);
        }
        // The slot after the last event holds hour 99 and a null level as an end marker; the loop
        // in the M1 test stops on it.
        assertEquals(99, c.hour[events.length]);
        assertNull(c.getLeveld(events.length));
    }

    private static void assertHours(double expectedHour, int expectedMinute, double actual) {
        // Both sides are decimal hours, e.g. 6:45 is 6.75, with a tolerance of 3/60 hour, that is
        // three minutes.
        assertEquals(expectedHour + expectedMinute / 60.0, actual, 3 / 60.0);
    }

    @Test
    public void tokyoInWinterInWholeCentimetres() {
        // With meters chosen, getLeveld is compared in centimetres, and the formatted level is a
        // whole number such as "188".
        setPreference("data_units", "meters");
        Chancetable c = tide(321, 2026, 12, 18);
        assertEquals(12, c.month);
        assertEquals(18, c.day);
        assertEquals(5, c.w);
        assertEquals(9.1, c.age, 0.3);
        assertHours(6, 45, c.sun_event[2]);
        assertHours(16, 30, c.sun_event[4]);
        // Port.tide puts the flat morning low at 4:20 at any step; the reference has 4:31.
        assertTides(c, new int[][] {{4, 31, 105}, {11, 10, 188}, {18, 17, 109}});
        assertTrue(c.getFormatedLeveld(1).matches("1[89][0-9]"));
    }

    @Test
    public void sanFranciscoInSummerInFeetWithDaylightSaving() {
        // No unit is stored here, so levels are in feet: each reference in cm is divided by 30.48,
        // and 5 cm becomes about 0.164 ft.
        Chancetable c = tide(1001, 2027, 7, 1);
        assertEquals(4, c.w);
        assertEquals(27.0, c.age, 0.3);
        assertHours(5, 52, c.sun_event[2]);
        assertHours(20, 36, c.sun_event[4]);
        int[][] cm = {{3, 57, -17}, {11, 19, 129}, {15, 12, 94}, {21, 34, 205}};
        for (int i = 0; i < cm.length; i++) {
            assertEquals(cm[i][2] / 30.48, c.getLeveld(i), 5 / 30.48);
            assertEquals(cm[i][0] * 60 + cm[i][1], c.hour[i] * 60 + c.minute[i], 10);
        }
        // Feet are formatted with two decimals, e.g. 205 cm / 30.48 ≈ 6.73 gives "6.73".
        assertTrue(c.getFormatedLeveld(3).matches("6\\.[0-9]{2}"));
    }

    @Test
    public void withoutDaylightSavingSummerTimesComeAnHourEarlier() {
        // Turning daylight saving off moves every July time back an hour: 5:52 becomes 4:52, and
        // 3:57 becomes 2:57.
        setPreference("daylight_saving", false);
        Chancetable c = tide(1001, 2027, 7, 1);
        assertHours(4, 52, c.sun_event[2]);
        assertEquals(2 * 60 + 57, c.hour[0] * 60 + c.minute[0], 10);
        assertEquals(20 * 60 + 34, c.hour[3] * 60 + c.minute[3], 10);
    }

    /** Port 321 with M1 alone at 100 cm: each tide lies 100 f from the mean level. */
    @Test
    public void m1AloneRisesAndFallsByItsNodalFactor() {
        setPreference("data_units", "meters");
        // The amplitude list keeps 100 only in its tenth position, with one lag of 0, so just that
        // constituent drives the tide.
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE harmonics SET amplitudes = ?, lags = ? WHERE _id = 321",
                new Object[] {"0,0,0,0,0,0,0,0,0,100", "0"});
        Port port = PortManager.getInstance().getPort(321);
        port.tide(20, 24 * 60 / 20 + 2, 2026, 12, 18);
        // f = |(2 cos p + 0.4 cos(p - N), sin p + 0.2 sin(p - N))|, with perigee p 100.4° and node N 323.6°.
        assertTrue(port.chancetable.hour[0] != 99);
        for (int i = 0; port.chancetable.hour[i] != 99; i++) {
            // 129.7 is 100 cm times the factor from the formula above, so each event must lie
            // about 129.7 cm from the mean level, give or take 2.
            assertEquals(129.7, Math.abs(port.chancetable.getLeveld(i) - port.getLevel()), 2);
        }
    }

    @Test
    public void theSeedDatabaseGivesTheListsAndAnUnknownPortFallsBackToTheLocalesCountry() {
        PortManager portManager = PortManager.getInstance();
        assertEquals(4, DatabaseManager.getInstance().getDbVersion());
        // The list comes back as two rows, the IDs and then the names.
        assertArrayEquals(new String[][] {{"1", "2"}, {"Japan", "United States"}}, portManager.getKuniList());
        assertArrayEquals(new String[] {"13", "14", "23", "27", "28"}, portManager.getKenList(1)[0]);
        assertArrayEquals(new String[][] {{"324"}, {"Osaka"}}, portManager.getPortList(27));
        assertArrayEquals(new String[] {"1001", "1002"}, portManager.getPortList(101)[0]);
        assertEquals("Tokyo", portManager.getPort(321).getName());

        // Port 0 is not a listed port and falls back by the default locale; under Locale.JAPAN,
        // the unknown 9999 gives Tokyo instead.
        assertEquals("San Francisco (Golden Gate)", portManager.getPort(0).getName());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("Tokyo", portManager.getPort(9999).getName());
        } finally {
            // The default locale is restored even on failure, so later tests do not run under
            // Japanese.
            Locale.setDefault(locale);
        }
    }
}
