/*
 * Builds a day's tide panel for one port. The constructor has the port compute that date's tide at
 * the itv step, then reads its chancetable to stack text rows into infoInnerLayout: the date, the
 * moon-age tide name (Japanese locale only) and up to four high and low tide times. A plain View
 * is added full-size under the text as a placeholder. On the first onDraw it is swapped for a
 * TideGraphView sized to the placeholder's measured height, a moon image is added to infoLayout,
 * and the OnDrawListener is told once.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Locale;

import jp.gr.java_conf.hanitaro.tide.manager.ColorManager;
import jp.gr.java_conf.hanitaro.tide.manager.EnvManager;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;
import jp.gr.java_conf.hanitaro.tide.util.ResourceUtil;

/**
 * 潮汐グラフ表示用Viewです。
 */
public class TideView extends FrameLayout {

    private final static String TAG = "TideView";
    static final String LF = System.getProperty("line.separator");

    final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    final int FP = ViewGroup.LayoutParams.MATCH_PARENT;
    double itv = 20;            // グラフ描画の刻み(分)
    /**
     * Step count passed to the tide calculation: 24*60/20 + 2 = 74, that is 72 twenty-minute steps
     * for the day plus two.
     */
    double inc = 24 * 60 / itv + 2;

    private int portId;

    private int c_info_text;
    private int c_info_sun_text;
    private int c_info_sat_text;
    private int c_info_flood_text;
    private int c_info_ebb_text;

    private OutlineTextView textView;
    private RelativeLayout infoLayout;
    private LinearLayout infoInnerLayout;
    private View tideGraphView;
    private final Port pt;
    private final Calendar cal;

    private int moonAge = 0;

    private OnDrawListener listener;

    public TideView(Context context, Calendar day, int portId) {
        super(context);
        this.portId = portId;

        ColorManager cm = new ColorManager(context);
        c_info_text = cm.getColor(R.color.info_text);
        c_info_sun_text = cm.getColor(R.color.info_sun_text);
        c_info_sat_text = cm.getColor(R.color.info_sat_text);
        c_info_flood_text = cm.getColor(R.color.info_flood_text);
        c_info_ebb_text = cm.getColor(R.color.info_ebb_text);

        // A FrameLayout, as a ViewGroup, skips onDraw by default; without this the graph swap in
        // onDraw would never run.
        this.setWillNotDraw(false);
        // Cloned so the caller can change its Calendar afterwards without moving the date the
        // graph is later built for.
        cal = (Calendar) day.clone();
        int year = day.get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added before the month goes to the tide
        // calculation.
        int month = day.get(Calendar.MONTH) + 1;
        int day_of_month = day.get(Calendar.DATE);

        int textColor;
        infoLayout = new RelativeLayout(getContext());
        infoInnerLayout = new LinearLayout(getContext());
        infoInnerLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.addView(infoInnerLayout);

        final String[] day_of_week = new String[]{
                context.getString(R.string.day_sun),
                context.getString(R.string.day_mon),
                context.getString(R.string.day_tue),
                context.getString(R.string.day_wed),
                context.getString(R.string.day_thu),
                context.getString(R.string.day_fri),
                context.getString(R.string.day_sat)};
        // Indexed by tide(age), which returns 0 to 12, so all thirteen entries are reachable;
        // entries 0 to 5 repeat as 6 to 11.
        final String[] siona_names = new String[]{
                context.getString(R.string.siona_oosio),
                context.getString(R.string.siona_nakasio),
                context.getString(R.string.siona_kosio),
                context.getString(R.string.siona_nagasio),
                context.getString(R.string.siona_wakasio),
                context.getString(R.string.siona_nakasio),
                context.getString(R.string.siona_oosio),
                context.getString(R.string.siona_nakasio),
                context.getString(R.string.siona_kosio),
                context.getString(R.string.siona_nagasio),
                context.getString(R.string.siona_wakasio),
                context.getString(R.string.siona_nakasio),
                context.getString(R.string.siona_oosio)};

        PortManager portManager = PortManager.getInstance();
        pt = portManager.getPort(portId);
        // Called with the date before pt.chancetable is read below.
        pt.tide(itv, inc, year, month, day_of_month);

        // The moon age is cut, not rounded, to tenths: an age of 7.36 gives 73, so age1st is 7 and
        // age2nd is 3, shown as (7.3) and selecting the moon_7 image.
        int ageInTenths = (int) (pt.chancetable.age * 10);
        int age2nd = ageInTenths % 10;
        int age1st = ageInTenths / 10;
        moonAge = age1st;

        // w indexes day_of_week, where 0 is Sunday and 6 is Saturday: weekdays get the normal
        // color, 0 gets the Sunday color, and 6 is overridden to the Saturday color.
        if (pt.chancetable.w != 0) {
            textColor = c_info_text;
        } else {
            textColor = c_info_sun_text;
        }
        if (pt.chancetable.w == 6) {
            textColor = c_info_sat_text;
        }

        String title = pt.chancetable.month + "/" + pt.chancetable.day + "(" + day_of_week[pt.chancetable.w] + ")";
        setTextView(title, textColor, 18, true, 8);

        // Only the exact Japan locale shows this second header with the tide name and the moon age
        // to one decimal.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            title = siona_names[tide(pt.chancetable.age)] + "(" + age1st + "." + age2nd + ")";
            setTextView(title, c_info_text, 17, true, 8);
        }

        // Only slot 0 decides the direction, and each filled row then flips between high and low.
        // If slot 0 is empty, the first filled row is shown as high tide.
        boolean uppertide = true;
        EnvManager envManager = EnvManager.getInstance();
        String unitName = envManager.getUnitName();
        for (int i = 0; i < 4; ++i) {
            // An hour of 99 marks an empty slot; it still gets a blank row, so the block keeps
            // four rows.
            if (pt.chancetable.hour[i] != 99) {
                if (i == 0) {
                    if (pt.chancetable.getLeveld(i) != null &&
                            pt.chancetable.getLeveld(i + 1) != null) {
                        // Slot 0 is high when its level is not below slot 1's: levels 180 and 40
                        // give true, so the rows read high, low, high, low.
                        uppertide = !(pt.chancetable.getLeveld(i) < pt.chancetable.getLeveld(i + 1));
                    } else {
                        // Without both levels, slot 0 is taken as low when pt.getLevel() is above
                        // it, otherwise as high.
                        uppertide = !(pt.getLevel() > pt.chancetable.getLeveld(i));
                    }
                }
                String time = timeLabel(pt.chancetable.hour[i], pt.chancetable.minute[i]);
                if (uppertide) {
                    title = " " + context.getString(R.string.hight_tide) + "  " + time + "  " + pt.chancetable.getFormatedLeveld(i) + " " + unitName;
                    setTextView(title, c_info_flood_text, 14, false, WC);
                    uppertide = false;
                } else {
                    title = " " + context.getString(R.string.low_tide) + "  " + time + "  " + pt.chancetable.getFormatedLeveld(i) + " " + unitName;
                    setTextView(title, c_info_ebb_text, 14, false, WC);
                    uppertide = true;
                }
            } else {
                setTextView("", c_info_text, 14, false, WC);
            }
        }

        // Placeholder that only fills the frame so its measured height is known at the first
        // onDraw, where it is replaced.
        tideGraphView = new View(getContext());
        LayoutParams graphLayoutParams = new LayoutParams(FP, FP);
        // Added before infoLayout, so the text block draws on top of the graph area.
        addView(tideGraphView, graphLayoutParams);

        LayoutParams layoutParams = new LayoutParams(FP, WC);
        layoutParams.bottomMargin = 10;
        layoutParams.topMargin = 10;
        // Margins here are raw pixel values, not dp.
        layoutParams.leftMargin = 70;
        addView(infoLayout, layoutParams);
    }

    /**
     * The listener is called once, after the first onDraw installs the graph.
     */
    public void setListener(OnDrawListener listener) {
        this.listener = listener;
    }

    /**
     * Each call creates a new row and appends it to infoInnerLayout, so call order is display
     * order; the textView field keeps only the latest row. Headers use the text_outline2 outline
     * and bold type, other rows text_outline.
     */
    private void setTextView(String title, int textColor, int titleSize, boolean isHeader, int bottomMargin) {
        if (isHeader) {
            textView = new OutlineTextView(getContext(), R.color.text_outline2);
        } else {
            textView = new OutlineTextView(getContext(), R.color.text_outline);
        }
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // Every row gets one leading space, so tide rows, whose text already starts with one, are
        // indented by two.
        textView.setText(" " + title);
        if (isHeader) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LayoutParams layoutParams = new LayoutParams(FP, WC);
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        textView.setPadding(0, 0, 0, 0);
        infoInnerLayout.addView(textView, layoutParams);
    }

    /**
     * 2桁の数値に変換
     */
    private String dd(int a) {
        // Pads one-digit values: 5 becomes "05" and 42 stays "42".
        if (a < 10) {
            return "0" + a;
        } else {
            return a + "";
        }
    }

    @Override
    public void invalidate() {
        // Also invalidates the graph child so it repaints along with this view.
        super.invalidate();
        if (tideGraphView != null) {
            tideGraphView.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The placeholder is a plain View, so this branch runs on the first draw only; afterwards
        // tideGraphView is a TideGraphView and onDraw does nothing.
        if (!(tideGraphView instanceof TideGraphView)) {
            ImageView imageView = new ImageView(getContext());
            // The drawable is looked up by name from the whole-number moon age, e.g. moon_7 for an
            // age of 7.3.
            imageView.setImageResource(ResourceUtil.getResId("moon_" + moonAge, R.drawable.class));
            // Inserted at index 0, so it is drawn before, and under, the text column.
            infoLayout.addView(imageView, 0);

            // The placeholder's measured height is read before removal and sizes the new graph.
            int height = tideGraphView.getMeasuredHeight();
            removeView(tideGraphView);
            tideGraphView = new TideGraphView(getContext(), height, cal.getTime(), portId);
            // Index 0 keeps the graph behind infoLayout, where the placeholder was.
            addView(tideGraphView, 0);
            if (listener != null) {
                listener.onDrew();
            }

        }
    }

    /**
     * Japanese locale keeps 24-hour time; others use 12-hour with AM/PM: 15:07 gives 3:07 PM, 0:30
     * gives 12:30 AM, 12:05 gives 12:05 PM, 9:00 gives 9:00 AM.
     */
    private String timeLabel(int hour, int minute) {
        String time;
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            time = hour + ":" + dd(minute);
        } else {
            if (hour > 12) {
                hour -= 12;
                time = hour + ":" + dd(minute) + " PM";
            } else if (hour == 0) {
                hour += 12;
                time = hour + ":" + dd(minute) + " AM";
            } else if (hour == 12) {
                time = hour + ":" + dd(minute) + " PM";
            } else {
                time = hour + ":" + dd(minute) + " AM";
            }
        }
        return time;
    }

    ////////////////////////////////////////////////////////////
    /**
     * 月齢から朔望潮かを判断する
     *
     * @param age　月齢
     * @return 朔望潮（0〜12）
     */
    private int tide(double age) {
        // Maps moon age to an index into siona_names by thresholds at half days. For example, 9.0
        // falls in (8.5, 9.5] and gives 3. Any age above 30.5 gives 0, the same as ages up to 1.5.
        int i = 0;
        if (age <= 1.5) {
            i = 0;
        } else if (age <= 5.5) {
            i = 1;
        } else if (age <= 8.5) {
            i = 2;
        } else if (age <= 9.5) {
            i = 3;
        } else if (age <= 10.5) {
            i = 4;
        } else if (age <= 12.5) {
            i = 5;
        } else if (age <= 16.5) {
            i = 6;
        } else if (age <= 20.5) {
            i = 7;
        } else if (age <= 23.5) {
            i = 8;
        } else if (age <= 24.5) {
            i = 9;
        } else if (age <= 25.5) {
            i = 10;
        } else if (age <= 27.5) {
            i = 11;
        } else if (age <= 30.5) {
            i = 12;
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Implemented by the owner to learn when the graph has been built on first draw.
     */
    interface OnDrawListener {
        void onDrew();
    }

}
