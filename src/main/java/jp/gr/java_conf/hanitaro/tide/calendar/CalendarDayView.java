/*
 * A single cell of the month grid that inflates its layout into itself and shows a moon image, the
 * day number and the siona text. A day of 0 or less gives a blank cell whose children are hidden
 * but still take up space. setToday switches the cell background between the today and normal
 * drawables.
 */
package jp.gr.java_conf.hanitaro.tide.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.gr.java_conf.hanitaro.tide.OutlineTextView;
import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.util.ResourceUtil;

public class CalendarDayView extends FrameLayout {
    /**
     * 0 for a blank padding cell.
     */
    private int day;

    public CalendarDayView(Context context, int day, int moonAge, String siona) {
        super(context);
        this.day = day;

        LayoutInflater.from(context).inflate(R.layout.view_calendar_day, this, true);

        ImageView moonView = findViewById(R.id.calendarMoonView);
        TextView dateTextView = findViewById(R.id.calendarDayTextView);
        OutlineTextView sionaTextView = findViewById(R.id.calendarSionaTextView);

        if (day > 0) {
            // The drawable is looked up by name, so a moon age of 12 resolves "moon_12" in
            // R.drawable.
            moonView.setImageResource(ResourceUtil.getResId("moon_" + moonAge, R.drawable.class));
            dateTextView.setText("" + day);
            sionaTextView.setText(siona);
        }
        else {
            // INVISIBLE rather than GONE keeps blank cells the same size as day cells, so the grid
            // columns stay aligned.
            moonView.setVisibility(View.INVISIBLE);
            dateTextView.setVisibility(View.INVISIBLE);
            sionaTextView.setVisibility(View.INVISIBLE);
        }
    }

    public int getDay() {
        return day;
    }

    public void setToday(boolean today) {
        FrameLayout container = findViewById(R.id.calendarDayContainer);
        if (today) {
            container.setBackgroundResource(R.drawable.background_calendar_today);
        }
        else {
            container.setBackgroundResource(R.drawable.background_calendar_day);
        }
    }
}
