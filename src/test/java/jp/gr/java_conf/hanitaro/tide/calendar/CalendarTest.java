/*
 * Robolectric tests of CalendarActivity: the month grid, paging with the next and previous
 * buttons, and the reply when a day is tapped. cells() finds the resumed CalendarFragment among
 * the pager's fragments and flattens its 6×7 table into 42 CalendarDayView cells. The expected
 * grid is worked out with java.util.Calendar. page() drives the pager's scroll frame by frame so
 * the month text has updated before it is read.
 */
package jp.gr.java_conf.hanitaro.tide.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import jp.gr.java_conf.hanitaro.tide.R;

/**
 * The month calendar: its grid, paging and the picked day.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private static CalendarActivity open() {
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().visible().get();
        // Idling the main looper lets the pager create and resume its pages before the cells are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String monthText(Calendar month) {
        return new SimpleDateFormat("MMM", Locale.US).format(month.getTime()) + " " + month.get(Calendar.YEAR);
    }

    private static CalendarDayView[] cells(CalendarActivity activity) {
        // The pager also keeps fragments for neighbouring months; only the resumed one is the
        // month on screen.
        CalendarFragment current = (CalendarFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.isResumed()).findFirst().get();
        TableLayout table = current.getView().findViewById(R.id.calendarTable);
        assertEquals(6, table.getChildCount());
        CalendarDayView[] cells = new CalendarDayView[42];
        for (int i = 0; i < 42; i++) {
            TableRow row = (TableRow) table.getChildAt(i / 7);
            assertEquals(7, row.getChildCount());
            // Cell i sits at row i / 7, column i % 7; e.g. cell 10 is row 1, column 3.
            cells[i] = (CalendarDayView) row.getChildAt(i % 7);
        }
        return cells;
    }

    @Test
    public void thisMonthsGridWithTodayMoonsAndTideNames() {
        CalendarActivity activity = open();
        Calendar month = Calendar.getInstance();
        assertEquals(monthText(month), ((TextView) activity.findViewById(R.id.monthText)).getText().toString());

        CalendarDayView[] cells = cells(activity);
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so the grid starts on Sunday; a month starting on
        // Wednesday (4) has offset 3 and blank cells 0 to 2.
        int offset = first.get(Calendar.DAY_OF_WEEK) - 1;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < 42; i++) {
            int day = i - offset + 1;
            // Cells before the first or after the last day report day 0.
            assertEquals(day >= 1 && day <= days ? day : 0, cells[i].getDay());
        }
        CalendarDayView today = cells[offset + month.get(Calendar.DAY_OF_MONTH) - 1];
        assertEquals(R.drawable.background_calendar_today,
                shadowOf(today.findViewById(R.id.calendarDayContainer).getBackground()).getCreatedFromResId());
        // Picks a day that is not today: the 1st, or the 2nd when today is the 1st.
        CalendarDayView other = cells[offset + (month.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : 0)];
        assertEquals(R.drawable.background_calendar_day,
                shadowOf(other.findViewById(R.id.calendarDayContainer).getBackground()).getCreatedFromResId());
        assertNotNull(((ImageView) other.findViewById(R.id.calendarMoonView)).getDrawable());
        // An ordinary day also shows a moon image and a non-empty tide name.
        assertFalse(((TextView) other.findViewById(R.id.calendarSionaTextView)).getText().toString().isEmpty());
    }

    /** Presses the button and lets the pager's scroll run to its end, a frame at a time. */
    private static void page(CalendarActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        ViewPager pager = activity.findViewById(R.id.calendarViewPager);
        // 100 frames of 16 ms give 1.6 s of looper time; computeScroll is called by hand because
        // no real drawing advances the scroller.
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextAndPrevMoveOneMonth() {
        CalendarActivity activity = open();
        TextView monthTextView = activity.findViewById(R.id.monthText);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);

        page(activity, R.id.nextButton);
        month.add(Calendar.MONTH, 1);
        assertEquals(monthText(month), monthTextView.getText().toString());

        page(activity, R.id.nextButton);
        month.add(Calendar.MONTH, 1);
        assertEquals(monthText(month), monthTextView.getText().toString());

        page(activity, R.id.prevButton);
        month.add(Calendar.MONTH, -1);
        assertEquals(monthText(month), monthTextView.getText().toString());
        // After next, next, prev the pager sits on item 1 while showing the month after the
        // current one.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.calendarViewPager)).getCurrentItem());
    }

    @Test
    public void aTappedDayIsReturnedAndABlankCellPicksNothing() {
        CalendarActivity activity = open();
        CalendarDayView[] cells = cells(activity);
        // 42 cells hold at most 31 days.
        CalendarDayView blank = cells[0].getDay() == 0 ? cells[0] : cells[41];
        assertEquals(0, blank.getDay());
        // A blank cell's click must not finish the activity.
        blank.performClick();
        assertFalse(activity.isFinishing());

        for (CalendarDayView cell : cells) {
            // Day 18 exists in every month, so exactly one cell matches and finishes with year,
            // 1-based month and day.
            if (cell.getDay() == 18) {
                cell.performClick();
            }
        }
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        Calendar month = Calendar.getInstance();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(month.get(Calendar.YEAR), result.getIntExtra("year", 0));
        assertEquals(month.get(Calendar.MONTH) + 1, result.getIntExtra("month", 0));
        assertEquals(18, result.getIntExtra("day", 0));
    }
}
