/*
 * Renders one month as a 6×7 grid of CalendarDayView cells, Sunday first. The constructor derives
 * the first-column offset and the last day of the month from a calendar set to day 1. onCreateView
 * fills 42 cells, running a tide calculation on a shared Port for each date to get its moon age
 * and siona. A tap on a day returns year, month and day to the calling activity and closes it.
 * onResume marks today's cell; dayViews lives only between onCreateView and onDestroyView.
 */
package jp.gr.java_conf.hanitaro.tide.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.gr.java_conf.hanitaro.tide.Port;
import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;

public class CalendarFragment extends Fragment {
    private static final String TAG = "CalendarFragment";

    /**
     * Must be set to day 1 of the month, because firstDayOfWeek is read from its day of week.
     */
    private final Calendar calendar;
    private int firstDayOfWeek = Calendar.SUNDAY - 1;
    private int endDayOfMonth = 0;

    /**
     * Both are passed unchanged to Port.tide for every cell; inc evaluates to 74.0.
     */
    private double itv = 20.0;
    private double inc = 1440.0 / 20.0 + 2.0;

    private Port dummyPort;

    private List<CalendarDayView> dayViews = new ArrayList<>();

    public CalendarFragment(Calendar calendar) {
        this.calendar = calendar;
        // DAY_OF_WEEK is 1 for Sunday, so this maps Sunday to column 0 and Saturday to column 6.
        firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        Calendar next = (Calendar) calendar.clone();
        next.add(Calendar.MONTH, 1);
        // One month ahead then one day back gives the month's last day: a leap-year February goes
        // to March 1, then back to February 29, so endDayOfMonth is 29.
        next.add(Calendar.DAY_OF_MONTH, -1);
        endDayOfMonth = next.get(Calendar.DAY_OF_MONTH);
        // A single Port is reused for every cell, and its results are read straight after each
        // tide call.
        dummyPort = PortManager.getInstance().getPort(321);

    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        // Recreated here because onDestroyView sets it to null.
        dayViews = new ArrayList<>();

        TableLayout calendarTable = view.findViewById(R.id.calendarTable);
        TableRow.LayoutParams rowParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // 1週目
        TableRow row1 = new TableRow(getContext());
        addDay2Row(row1, 0);
        addDay2Row(row1, 1);
        addDay2Row(row1, 2);
        addDay2Row(row1, 3);
        addDay2Row(row1, 4);
        addDay2Row(row1, 5);
        addDay2Row(row1, 6);
        calendarTable.addView(row1, rowParam);

        // 2週目
        TableRow row2 = new TableRow(getContext());
        addDay2Row(row2, 7);
        addDay2Row(row2, 8);
        addDay2Row(row2, 9);
        addDay2Row(row2, 10);
        addDay2Row(row2, 11);
        addDay2Row(row2, 12);
        addDay2Row(row2, 13);
        calendarTable.addView(row2, rowParam);

        // 3週目
        TableRow row3 = new TableRow(getContext());
        addDay2Row(row3, 14);
        addDay2Row(row3, 15);
        addDay2Row(row3, 16);
        addDay2Row(row3, 17);
        addDay2Row(row3, 18);
        addDay2Row(row3, 19);
        addDay2Row(row3, 20);
        calendarTable.addView(row3, rowParam);

        // 4週目
        TableRow row4 = new TableRow(getContext());
        addDay2Row(row4, 21);
        addDay2Row(row4, 22);
        addDay2Row(row4, 23);
        addDay2Row(row4, 24);
        addDay2Row(row4, 25);
        addDay2Row(row4, 26);
        addDay2Row(row4, 27);
        calendarTable.addView(row4, rowParam);

        // 5週目
        TableRow row5 = new TableRow(getContext());
        addDay2Row(row5, 28);
        addDay2Row(row5, 29);
        addDay2Row(row5, 30);
        addDay2Row(row5, 31);
        addDay2Row(row5, 32);
        addDay2Row(row5, 33);
        addDay2Row(row5, 34);
        calendarTable.addView(row5, rowParam);

        // 6週目
        TableRow row6 = new TableRow(getContext());
        addDay2Row(row6, 35);
        addDay2Row(row6, 36);
        addDay2Row(row6, 37);
        addDay2Row(row6, 38);
        addDay2Row(row6, 39);
        addDay2Row(row6, 40);
        addDay2Row(row6, 41);
        calendarTable.addView(row6, rowParam);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dayViews.clear();
        // Leaving it null makes onResume skip the today marking while there is no view.
        dayViews = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dayViews == null) {
            return;
        }

        Calendar today = Calendar.getInstance();
        for (CalendarDayView view : dayViews) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = view.getDay();

            // Blank cells have day 0 and never match, so they always get the normal background.
            if (year == today.get(Calendar.YEAR) &&
                    month == today.get(Calendar.MONTH) + 1 &&
                    day == today.get(Calendar.DAY_OF_MONTH)) {
                view.setToday(true);
            }
            else {
                view.setToday(false);
            }
        }
    }

    private void addDay2Row(TableRow row, int num) {
        // 月に該当する日を計算
        TableRow.LayoutParams columnParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, dp2Pixel(70));
        columnParam.weight = 1f;

        // 対象日の計算
        int targetDay = num - firstDayOfWeek + 1;
        if (targetDay <= 0 || targetDay > endDayOfMonth) {
            // 存在しない日を飛ばす
            targetDay = 0;
        }

        // Runs for blank cells too, with day 0; CalendarDayView ignores the moon and siona values
        // for those cells.
        dummyPort.tide(itv, inc, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, targetDay);

        // Truncates the age to a whole number: 12.7 becomes 127 and then 12 after integer
        // division.
        int moonAge = (int) (dummyPort.chancetable.age * 10.0) / 10;
        String siona = dummyPort.getSiona(getContext());

        CalendarDayView dayView = new CalendarDayView(getContext(), targetDay, moonAge, siona);

        row.addView(dayView, columnParam);
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time; the month is sent 1-based.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = dayView.getDay();
                // A blank cell (day 0) picks nothing.
                if (day == 0) {
                    return;
                }

                Intent result = new Intent();
                result.putExtra("year", year);
                result.putExtra("month", month);
                result.putExtra("day", day);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        });
        dayViews.add(dayView);
    }

    /**
     * Truncates toward zero: 70 dp at density 2.75 is 192.5, which gives 192 px. It needs an
     * attached activity, which is the case during onCreateView.
     */
    private int dp2Pixel(int dp) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics( outMetrics );
        float density = outMetrics.density;

        return (int)(dp * density);
    }
}
