/*
 * Robolectric tests that open TideActivity on a port ID passed as an intent extra, then read what
 * it shows: the toolbar title and the texts inside the TideView that sits first in its container.
 * Each menu test picks a toolbar item, takes the intent the screen started for a result, checks
 * its target class, and hands a reply back through receiveResult. The tests then check the title,
 * the date line or the unit. The default SharedPreferences, shared with the settings and search
 * screens, are read to see what those screens stored.
 */
package jp.gr.java_conf.hanitaro.tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.gr.java_conf.hanitaro.tide.bookmarks.BookmarksActivity;
import jp.gr.java_conf.hanitaro.tide.calendar.CalendarActivity;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;
import jp.gr.java_conf.hanitaro.tide.map.SelectPortActivity;

/**
 * The tide screen, its menu's results and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TideActivityTest {
    /**
     * The same default store that SettingsActivity and the search result write to, so assertions
     * can read the stored keys directly.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static TideActivity open(int portId) {
        // The port ID travels in the MainActivity.PORT_ID extra; setup() runs create, start and
        // resume, and visible() attaches the window so the views are laid out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TideActivity.class).putExtra(MainActivity.PORT_ID, portId);
        return Robolectric.buildActivity(TideActivity.class, intent).setup().visible().get();
    }

    private static TideView tideView(TideActivity activity) {
        // The TideView is expected as child 0 of the container; one test compares this instance by
        // identity to tell whether a result rebuilt it.
        return (TideView) ((ViewGroup) activity.findViewById(R.id.tideContainer)).getChildAt(0);
    }

    private static String title(TideActivity activity) {
        return ((MaterialToolbar) activity.findViewById(R.id.tideToolBar)).getTitle().toString();
    }

    /**
     * Collects texts depth-first in child order and does not descend into a TextView, so index 0
     * is the date header and index 1 the first tide line; it returns the list it was given.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Picks a menu item and returns the request the tide screen started. */
    private static Intent pick(TideActivity activity, int itemId, Class<?> expected) {
        ((MaterialToolbar) activity.findViewById(R.id.tideToolBar)).getMenu().performIdentifierAction(itemId, 0);
        // Consumes the recorded start, and checking the target class catches a menu item wired to
        // the wrong screen.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), request.getComponent().getClassName());
        return request;
    }

    @Test
    public void showsThePortTodayWithTheTidesPortTideComputed() {
        TideActivity activity = open(321);
        assertEquals("Tokyo", title(activity));

        // Today is taken in Asia/Tokyo, so the expected date is Tokyo's day, which near midnight
        // can differ from the machine's own date.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        Port port = PortManager.getInstance().getPort(321);
        // Recomputes the table the screen drew, with the month made 1-based because Calendar
        // counts months from 0.
        port.tide(20, 74, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        List<String> shown = texts(tideView(activity), new ArrayList<>());
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
        weekday.setTimeZone(today.getTimeZone());
        // Header format: leading space, unpadded month/day and the US short weekday, e.g. "
        // 12/18(Fri)".
        assertEquals(" " + port.chancetable.month + "/" + port.chancetable.day + "(" + weekday.format(today.getTime()) + ")", shown.get(0));
        // With no unit stored yet the first tide line ends in feet; the minute check below expects
        // two digits, e.g. "05 ".
        assertTrue(shown.get(1).startsWith(" ") && shown.get(1).endsWith(" " + port.chancetable.getFormatedLeveld(0) + " ft"));
        assertTrue(shown.get(1).contains(String.format("%02d", port.chancetable.minute[0]) + " "));

        TideView tideView = tideView(activity);
        // Drawing on a bare Canvas runs the draw path once before the graph child is checked.
        tideView.draw(new Canvas());
        assertTrue(tideView.getChildAt(0) instanceof TideGraphView);
    }

    @Test
    public void calendarBookmarksAndSearchResultsChangeWhatIsShown() {
        TideActivity activity = open(321);

        Intent calendar = pick(activity, R.id.menu_item_calendar, CalendarActivity.class);
        // 2027-03-05 is a Friday (1 Jan 2027 is a Friday, so 1 Mar is a Monday), which gives the
        // unpadded " 3/5(Fri)".
        shadowOf(activity).receiveResult(calendar, RESULT_OK,
                new Intent().putExtra("year", 2027).putExtra("month", 3).putExtra("day", 5));
        assertEquals(" 3/5(Fri)", texts(tideView(activity), new ArrayList<>()).get(0));

        Intent bookmarks = pick(activity, R.id.menu_item_bookmarks, BookmarksActivity.class);
        TideView before = tideView(activity);
        // An OK result with no data must leave the very same TideView in place, not a rebuilt one.
        shadowOf(activity).receiveResult(bookmarks, RESULT_OK, null);
        assertSame(before, tideView(activity));
        // The bookmark reply carries portId and tabPosition; port 1001 switches the title.
        shadowOf(activity).receiveResult(bookmarks, RESULT_OK, new Intent().putExtra("portId", 1001).putExtra("tabPosition", 0));
        assertEquals("San Francisco (Golden Gate)", title(activity));

        Intent search = pick(activity, R.id.menu_item_search, SelectPortActivity.class);
        shadowOf(activity).receiveResult(search, RESULT_OK, new Intent().putExtra("portId", 322));
        assertEquals("Yokohama", title(activity));
        // The default of 0 in getInt makes a missing key fail rather than pass.
        assertEquals(322, pref.getInt(PreferenceKey.SEARCH_PORT_ID, 0));
    }

    @Test
    public void settingsWriteTheKeysAndTheTideScreenThenShowsTheUnit() {
        TideActivity activity = open(321);
        assertTrue(texts(tideView(activity), new ArrayList<>()).get(1).endsWith(" ft"));
        Intent settingsIntent = pick(activity, R.id.menu_item_settings, SettingsActivity.class);

        // Building the settings screen from the intent the tide screen started keeps any extras it
        // set.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ListPreference units = fragment.findPreference("data_units");
        assertEquals("[feet, meters]", Arrays.toString(units.getEntryValues()));
        // setValue and performClick persist through the preference framework, which the reads from
        // pref below confirm.
        units.setValue("meters");
        SwitchPreferenceCompat daylightSaving = fragment.findPreference("daylight_saving");
        // Daylight saving starts switched on, so the click turns it off.
        assertTrue(daylightSaving.isChecked());
        daylightSaving.performClick();
        ListPreference theme = fragment.findPreference("display_theme");
        assertEquals("[system, light, dark]", Arrays.toString(theme.getEntryValues()));
        theme.setValue("dark");

        assertEquals("meters", pref.getString("data_units", null));
        assertFalse(pref.getBoolean("daylight_saving", true));
        assertEquals("dark", pref.getString("display_theme", null));

        // Even a cancelled reply makes the tide screen show the stored unit again; with meters
        // chosen, the levels end in " cm".
        shadowOf(activity).receiveResult(settingsIntent, RESULT_CANCELED, null);
        assertTrue(texts(tideView(activity), new ArrayList<>()).get(1).endsWith(" cm"));
    }
}
