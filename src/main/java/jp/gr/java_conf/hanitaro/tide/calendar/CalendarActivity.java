/*
 * Shows a month calendar in a three-page ViewPager that keeps consecutive months, with the current
 * month starting in the middle. When a swipe or button settles on an edge page, the window slides
 * by one month. The adapter adds a month on that side and drops the page at the other end, so
 * there are always three pages. onCreate builds the adapter, but attaching it and registering the
 * page listener are posted to the main looper. The month label is refreshed from the adapter each
 * time scrolling becomes idle.
 */
package jp.gr.java_conf.hanitaro.tide.calendar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.gr.java_conf.hanitaro.tide.R;

public class CalendarActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "CalendarActivity";

    private TextView monthTextView;
    private ViewPager viewPager;
    private CalendarPagerAdapter pagerAdapter;

    private List<Calendar> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);

        MaterialToolbar toolbar = findViewById(R.id.calendarToolBar);
        toolbar.setNavigationOnClickListener(view -> finish());

        monthTextView = findViewById(R.id.monthText);

        Button prevButton = findViewById(R.id.prevButton);
        // Jumping to page 0 makes onPageScrollStateChanged prepend a month once the scroll
        // settles; the next button does the same on the other side with page 2. viewPager is read
        // at click time, after it has been assigned.
        prevButton.setOnClickListener(view -> viewPager.setCurrentItem(0, true));

        Button nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(view -> viewPager.setCurrentItem(2, true));

        Log.d(TAG, "onCreate end");

        // 月データ初期化
        Calendar targetMonth = Calendar.getInstance();
        // Moves to day 1 of the current month; CalendarFragment takes this date's day of week as
        // the first-column offset, so it must be the first.
        targetMonth.set(targetMonth.get(Calendar.YEAR), targetMonth.get(Calendar.MONTH), 1);
        setMonthText(targetMonth);

        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager(), targetMonth);
        viewPager = findViewById(R.id.calendarViewPager);
        // Runs on a later pass of the main loop, after onCreate has returned; the isFinishing
        // check skips setup if the activity is already closing by then.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing()) {
                return;
            }

            viewPager.setAdapter(pagerAdapter);
            // Page 1 is the current month; the listener is added only after this move, so the
            // initial selection does not shift the window.
            viewPager.setCurrentItem(1);

            viewPager.addOnPageChangeListener(CalendarActivity.this);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acting only when idle keeps the window from shifting while a swipe is still in progress.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentPage = viewPager.getCurrentItem();

            Log.d(TAG, "currentPage:" + currentPage);
            setMonthText(pagerAdapter.getCalendar(currentPage));

            // Example: with pages [Feb, Mar, Apr] settled on Feb, addPrevPage leaves [Jan, Feb,
            // Mar] and getItemPosition reports Feb at index 1, so the ViewPager's current item
            // follows it to the middle.
            if (currentPage == 0) {
                pagerAdapter.addPrevPage();
            }
            else if (currentPage == pagerAdapter.getCount() - 1) {
                pagerAdapter.addNextPage();
            }
        }
    }

    /**
     * MONTH is zero-based, hence the +1 in the Japanese form "year年 month月"; other locales get the
     * abbreviated month name in the default locale followed by the year.
     */
    private void setMonthText(Calendar targetMonth) {
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            monthTextView.setText(String.format("%d年 %d月",
                    targetMonth.get(Calendar.YEAR),
                    targetMonth.get(Calendar.MONTH) + 1));
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat("MMM");
            monthTextView.setText(String.format("%s %d",
                    format.format(targetMonth.getTime()),
                    targetMonth.get(Calendar.YEAR)));
        }
    }

    /**
     * Holds exactly three fragments for consecutive months in ascending order; pages dropped from
     * the list are also removed from the fragment manager explicitly.
     */
    private class CalendarPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fragmentManager;
        private List<CalendarFragment> fragments = new ArrayList<>();

        public CalendarPagerAdapter(FragmentManager fragmentManager, @NonNull Calendar base) {
            // Only the visible page is resumed, so CalendarFragment.onResume, which marks today,
            // runs for the page being shown.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragmentManager = fragmentManager;

            // Works on a copy so base is not changed, and hands each fragment its own clone
            // because the working calendar keeps advancing.
            Calendar calendar = (Calendar) base.clone();
            calendar.add(Calendar.MONTH, -1);
            fragments.add(new CalendarFragment((Calendar) calendar.clone()));
            calendar.add(Calendar.MONTH, 1);
            fragments.add(new CalendarFragment((Calendar) calendar.clone()));
            calendar.add(Calendar.MONTH, 1);
            fragments.add(new CalendarFragment((Calendar) calendar.clone()));
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem:" + position);
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = fragments.indexOf(object);
            // POSITION_NONE for a dropped fragment lets the ViewPager destroy its page; kept
            // fragments report their new index after a shift.
            return index < 0 ? POSITION_NONE : index;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter finds existing fragments by a tag built from this id; keying on
            // the instance rather than the position stops a shifted slot from reusing the fragment
            // of another month.
            return System.identityHashCode(fragments.get(position));
        }

        public @NonNull Calendar getCalendar(int position) {
            return fragments.get(position).getCalendar();
        }

        public void addPrevPage() {
            Calendar calendar = (Calendar) fragments.get(0).getCalendar().clone();
            calendar.add(Calendar.MONTH, -1);
            fragments.add(0, new CalendarFragment(calendar));

            // Dropping the last page keeps the list at three.
            Fragment fragment = fragments.remove(fragments.size() - 1);
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit();
            }

            // Makes the ViewPager query getItemPosition again for every page.
            notifyDataSetChanged();
        }

        public void addNextPage() {
            // Mirror of addPrevPage: appends the month after the last page and drops the first
            // page.
            Calendar calendar = (Calendar) fragments.get(fragments.size() - 1).getCalendar().clone();
            calendar.add(Calendar.MONTH, 1);
            fragments.add(new CalendarFragment(calendar));

            Fragment fragment = fragments.remove(0);
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit();
            }

            notifyDataSetChanged();
        }
    }
}
