/*
 * Robolectric tests of BookmarksActivity together with the SelectPortActivity it starts. add()
 * plays the whole round: the add button, the started picker, a country, a state and a port, with
 * the picker's result relayed back by hand. rows() forces a layout to read the shown rows, while
 * table() reads the bookmarks table ordered by sort_no, so both screen and storage are checked.
 * The tests cover the five-bookmark limit, dragging, deleting and picking a row, plus the picker's
 * nearby search and its location permission request.
 */
package jp.gr.java_conf.hanitaro.tide.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.manager.DatabaseManager;
import jp.gr.java_conf.hanitaro.tide.map.SelectPortActivity;

/**
 * The bookmarks screen with the port picker it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Before
    public void closeTheDatabaseOfAnEarlierTest() {
        // DatabaseManager keeps its database open across tests; closed, it opens this test's file.
        DatabaseManager.getInstance().openDatabase().close();
    }

    private static BookmarksActivity openBookmarks() {
        return Robolectric.buildActivity(BookmarksActivity.class).setup().visible().get();
    }

    private static SelectPortActivity openPicker(Intent intent) {
        // Idling the main looper runs the work the picker posted while starting, so its lists are
        // filled before the test reads them.
        SelectPortActivity picker = Robolectric.buildActivity(SelectPortActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are plain strings compared by equality; the click passes a null view,
            // and a name that is not listed fails with AssertionError.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Add, then the picker: country, state, port, as a user taps them. */
    private static void add(BookmarksActivity bookmarks, int countryIndex, String state, String port) {
        bookmarks.findViewById(R.id.addPortButton).performClick();
        Intent request = shadowOf(bookmarks).getNextStartedActivityForResult().intent;
        SelectPortActivity picker = openPicker(request);
        Spinner country = picker.findViewById(R.id.countrySpinner);
        // Index 0 is Japan and 1 the United States, in the order of the country list; idling lets
        // the selection reload the list.
        country.setSelection(countryIndex);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.portListView);
        // Tapping a state replaces the list with its ports, so the port is then found in the same
        // ListView.
        tapRow(list, state);
        tapRow(list, port);
        assertTrue(picker.isFinishing());
        // Each activity runs in its own controller, so the picker's result code and intent are
        // handed to the bookmarks screen explicitly.
        shadowOf(bookmarks).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static List<String> rows(BookmarksActivity bookmarks) {
        RecyclerView recyclerView = bookmarks.findViewById(R.id.bookmarksRecyclerView);
        // Without a measure and layout the RecyclerView has no child views; a 1000×2000 frame is
        // enough to bind all five rows.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.portTextView)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.stateTextView)).getText());
        }
        return rows;
    }

    private static String table() {
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select port_id, sort_no from bookmarks order by sort_no", null);
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            sb.append(cursor.getInt(0)).append(':').append(cursor.getInt(1)).append(' ');
        }
        cursor.close();
        return sb.toString().trim();
    }

    @Test
    public void addThroughThePickerUpToFiveMoveRemoveAndTap() {
        BookmarksActivity bookmarks = openBookmarks();
        add(bookmarks, 0, "Osaka", "Osaka");
        add(bookmarks, 0, "Tokyo", "Tokyo");
        add(bookmarks, 1, "California", "San Francisco (Golden Gate)");
        add(bookmarks, 1, "Hawaii", "Honolulu");
        add(bookmarks, 0, "Hyogo", "Kobe");
        // Adding gives sort numbers from 1 in the order of adding; the move below renumbers every
        // row from 0.
        assertEquals("324:1 321:2 1001:3 1006:4 325:5", table());
        assertEquals("[Osaka/Osaka, Tokyo/Tokyo, San Francisco (Golden Gate)/California, Honolulu/Hawaii, Kobe/Hyogo]",
                rows(bookmarks).toString());

        bookmarks.findViewById(R.id.addPortButton).performClick();
        // A sixth add starts no picker and shows only the over-limit dialog.
        assertNull(shadowOf(bookmarks).getNextStartedActivityForResult());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(bookmarks.getString(R.string.bookmarks_over_limit_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Drag the first row one place down.
        RecyclerView recyclerView = bookmarks.findViewById(R.id.bookmarksRecyclerView);
        // The ItemTouchHelper is the first item decoration; its callback is read from the androidx
        // field mCallback by reflection and onMove is called directly in place of a touch drag.
        ItemTouchHelper helper = (ItemTouchHelper) recyclerView.getItemDecorationAt(0);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onMove(recyclerView, recyclerView.findViewHolderForAdapterPosition(0), recyclerView.findViewHolderForAdapterPosition(1));
        assertEquals("321:0 324:1 1001:2 1006:3 325:4", table());

        MaterialToolbar toolbar = bookmarks.findViewById(R.id.bookmarksToolBar);
        // The remove item switches the rows into delete mode; rows() lays them out again so the
        // holders are bound showing the delete button and hiding the sort handle.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_remove, 0);
        rows(bookmarks);
        View second = recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, second.findViewById(R.id.bookmarkDeleteButton).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.bookmarkSortImage).getVisibility());
        // Row 1 is 324 after the drag; deleting it renumbers the rest 0 to 3.
        second.findViewById(R.id.bookmarkDeleteButton).performClick();
        assertEquals("321:0 1001:1 1006:2 325:3", table());

        // Pressing remove again leaves delete mode, so a row tap picks the port instead of
        // deleting it.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_remove, 0);
        rows(bookmarks);
        View third = recyclerView.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, third.findViewById(R.id.bookmarkDeleteButton).getVisibility());
        third.performClick();
        assertTrue(bookmarks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bookmarks).getResultCode());
        assertEquals(1006, shadowOf(bookmarks).getResultIntent().getIntExtra("portId", 0));
        // tabPosition is the tapped row's position, 2 here, for port 1006.
        assertEquals(2, shadowOf(bookmarks).getResultIntent().getIntExtra("tabPosition", -1));
    }

    @Test
    public void nearbyListsTheNearestPortsAndTheCountryChoiceIsRestored() {
        SelectPortActivity picker = openPicker(null);
        ((Spinner) picker.findViewById(R.id.countrySpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // Grants the permission and places a last known network location in Osaka Bay, so the
        // nearby search needs no real fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location osakaBay = new Location(LocationManager.NETWORK_PROVIDER);
        osakaBay.setLatitude(34.6);
        osakaBay.setLongitude(135.35);
        LocationManager locationManager = picker.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, osakaBay);
        picker.findViewById(R.id.nearbyButton).performClick();
        ListView list = picker.findViewById(R.id.portListView);
        // Even with the United States chosen in the spinner, nearby lists 11 ports nearest first,
        // Osaka then Kobe; row 1 returns Kobe's ID 325.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Osaka", list.getAdapter().getItem(0));
        assertEquals("Kobe", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        assertEquals(325, shadowOf(picker).getResultIntent().getIntExtra("portId", 0));

        // A new picker opens on the country chosen before, listing California first, so the choice
        // is stored between pickers.
        SelectPortActivity again = openPicker(null);
        assertEquals(1, ((Spinner) again.findViewById(R.id.countrySpinner)).getSelectedItemPosition());
        assertEquals("California", ((ListView) again.findViewById(R.id.portListView)).getAdapter().getItem(0));
    }

    @Test
    public void nearbyWithoutPermissionAsksForIt() {
        SelectPortActivity picker = openPicker(null);
        // Without the granted permission, the nearby button requests coarse location.
        picker.findViewById(R.id.nearbyButton).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
    }
}
