/*
 * Shows the tide graph of one port for one day, and its toolbar menu opens the calendar,
 * bookmarks, port search and settings screens. Each of those screens is started for a result, and
 * onActivityResult sorts the answers by request code. A date changes only the day, a port resets
 * the day through showPort, and settings redraws as it is. portId and day are the shared state,
 * and showPort must run before showTide because showTide reads both; onCreate does this with the
 * port from the starting intent.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Calendar;

import jp.gr.java_conf.hanitaro.tide.bookmarks.BookmarksActivity;
import jp.gr.java_conf.hanitaro.tide.calendar.CalendarActivity;
import jp.gr.java_conf.hanitaro.tide.calendar.CalendarManager;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;
import jp.gr.java_conf.hanitaro.tide.map.SelectPortActivity;

/**
 * Tide screen: a TideView of one port for one day. Each change of port or date replaces the
 * TideView.
 */
public class TideActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell which screen answered.
     */
    private static final int REQUEST_CALENDAR = 1;
    private static final int REQUEST_BOOKMARKS = 2;
    private static final int REQUEST_SEARCH = 3;
    private static final int REQUEST_SETTINGS = 4;

    private MaterialToolbar tideToolBar;
    /** The graph is a day wide, wider than a screen in portrait: it scrolls sideways. **/
    private HorizontalScrollView tideContainer;
    private int portId;
    private Calendar day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tide);
        tideContainer = findViewById(R.id.tideContainer);
        tideToolBar = findViewById(R.id.tideToolBar);
        // Returns true only for the four items it handles, and false for any other.
        tideToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_item_calendar) {
                    startActivityForResult(new Intent(TideActivity.this, CalendarActivity.class), REQUEST_CALENDAR);
                } else if (itemId == R.id.menu_item_bookmarks) {
                    startActivityForResult(new Intent(TideActivity.this, BookmarksActivity.class), REQUEST_BOOKMARKS);
                } else if (itemId == R.id.menu_item_search) {
                    startActivityForResult(new Intent(TideActivity.this, SelectPortActivity.class), REQUEST_SEARCH);
                } else if (itemId == R.id.menu_item_settings) {
                    startActivityForResult(new Intent(TideActivity.this, SettingsActivity.class), REQUEST_SETTINGS);
                } else {
                    return false;
                }
                return true;
            }
        });
        // Port 0 is used when the intent carries no port id.
        showPort(getIntent().getIntExtra(MainActivity.PORT_ID, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings is checked first, before the result code, so the graph redraws even when that
        // screen returns without RESULT_OK.
        if (requestCode == REQUEST_SETTINGS) {
            // The unit may have changed: a new TideView reads it again.
            showTide();
        } else if (resultCode != RESULT_OK || data == null) {
            // Cancelled, or the bookmarks changed without one being picked.
            return;
        } else if (requestCode == REQUEST_CALENDAR) {
            // The calendar returns a 1-based month.
            day.set(data.getIntExtra("year", 0), data.getIntExtra("month", 0) - 1, data.getIntExtra("day", 0));
            showTide();
        } else {
            // Bookmarks and search both answer with the int extra portId; it reads as 0 when
            // absent.
            int selectedPortId = data.getIntExtra("portId", 0);
            if (requestCode == REQUEST_SEARCH) {
                // The next start opens the searched port.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putInt(PreferenceKey.SEARCH_PORT_ID, selectedPortId).apply();
            }
            showPort(selectedPortId);
        }
    }

    /**
     * Shows the port on today's date in the port's own zone.
     */
    private void showPort(int portId) {
        this.portId = portId;
        CalendarManager.setPortId(portId);
        // Taken after setPortId, so the date comes from the calendar manager for the new port, and
        // any day chosen for the old port is dropped.
        day = CalendarManager.getDisplayedCalendarInstance();
        tideToolBar.setTitle(PortManager.getInstance().getPort(portId).getName());
        showTide();
    }

    private void showTide() {
        // The container keeps a single child: the old TideView is removed before the new one is
        // added.
        tideContainer.removeAllViews();
        tideContainer.addView(new TideView(this, day, portId));
    }
}
