/*
 * Shows distance totals for today, yesterday, this week and this month on four tabs, each backed
 * by its own DistanceFragment. Selecting a tab sets startCalendar and endCalendar to that period
 * and writes the range into tvDate. It then asks the tab's fragment to load distance for the
 * formatted range, passing a filter label. The adapter hands out the fragments created in
 * onCreate, and after recreation it points the fields at the restored ones.
 */
package com.taltator.flitrack.vts.main;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.extra.DateUtils;
import com.taltator.flitrack.vts.fragments.DistanceFragment;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.mytrack.vts.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DistanceSummary extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.view_pager)
    ViewPager viewPager;

    private String[] tabTitles;
    private Calendar startCalendar,endCalendar;
    private DistanceFragment todayFragment, yesterdayFragment, weekFragment, monthFragment;

    private SimpleDateFormat dateFormat;
    /**
     * Label sent with today's load: "Open" until another tab has been selected, then "Filter" from
     * then on. Example: today loads with "Open"; after swiping to yesterday and back, today loads
     * with "Filter".
     */
    private String filterLabel = "Open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_distance_summary);
        ButterKnife.bind(this);

        setupToolbar();
        enableHomeButton();

        setToolbarTitle(getString(R.string.DISTANCE_SUMMARY));

        tabTitles = new String[]{getString(R.string.today), getString(R.string.yestrd), getString(R.string.week), getString(R.string.month)};


        startCalendar = AppHelper.getTimeZoneCalendar(this);
        endCalendar   = AppHelper.getTimeZoneCalendar(this);

        dateFormat = AppHelper.getUserDateFormat(this, getPreferences().getDateFormat());

        // Zeroes the time for the date label shown before the first load; showToday then sets both
        // calendars anew.
        startCalendar.set(Calendar.SECOND,0);
        startCalendar.set(Calendar.MINUTE,0);
        startCalendar.set(Calendar.HOUR_OF_DAY,0);

        tvDate.setText(dateFormat.format(startCalendar.getTime()));

        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new DatePagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        todayFragment = DistanceFragment.newInstance();
        yesterdayFragment = DistanceFragment.newInstance();
        weekFragment = DistanceFragment.newInstance();
        monthFragment = DistanceFragment.newInstance();

        // ViewPager does not report the initial page through onPageSelected, so today's range is
        // loaded by a call posted to run after onCreate returns.
        viewPager.post(this::showToday);

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        try
        {
            // The keyboard call is wrapped so that a failure there cannot stop the range update
            // below.
            AppHelper.hideKeyboard(getApplicationContext(), tvDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Calendar cal = new GregorianCalendar();

        switch (position)
        {
            case 0:

                startCalendar.setTime(AppHelper.startOfDay(cal.getTime(),this));
                // Today's end is the current moment, not the end of the day.
                endCalendar.setTime(cal.getTime());

                applyFilter(todayFragment,filterLabel);

                tvDate.setText(dateFormat.format(startCalendar.getTime()));

                break;

            case 1:

                // Yesterday covers one whole day, from the start to the end of the day before now.
                cal.add(Calendar.DATE,-1);
                startCalendar.setTime(AppHelper.startOfDay(cal.getTime(),this));
                endCalendar.setTime(AppHelper.endOfDay(cal.getTime(),this));

                applyFilter(yesterdayFragment,"Filter");
                filterLabel = "Filter";

                tvDate.setText(dateFormat.format(startCalendar.getTime()));

                break;

            case 2:

                endCalendar.setTime(AppHelper.endOfDay(cal.getTime(),this));
                startCalendar.setTime(AppHelper.startOfDay(cal.getTime(),this));
                // The start is the Monday of this week in every locale. The week counts from
                // that day, so on a Sunday the start is
                // the Monday before and not the next day.
                startCalendar.setFirstDayOfWeek(Calendar.MONDAY);
                startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                applyFilter(weekFragment,"Filter");
                filterLabel = "Filter";

                tvDate.setText(dateFormat.format(startCalendar.getTime()).concat(" - ").concat(dateFormat.format(endCalendar.getTime())));

                break;

            case 3:
                endCalendar.setTime(AppHelper.endOfDay(cal.getTime(),this));
                startCalendar.setTime(AppHelper.startOfDay(cal.getTime(),this));
                // Month: the start moves to day 1 and keeps the time from startOfDay, and the end
                // is the end of today. On the 15th, for example, the range runs from the 1st to
                // the 15th.
                startCalendar.set(Calendar.DATE,1);

                applyFilter(monthFragment,"Filter");
                filterLabel = "Filter";

                tvDate.setText(dateFormat.format(startCalendar.getTime()).concat(" - ").concat(dateFormat.format(endCalendar.getTime())));

                break;

        }
    }

    private void showToday()
    {
        onPageSelected(0);
    }

    private void applyFilter(DistanceFragment fragment, String filterLabel)
    {
        // Both calendars are formatted at call time, so every branch sets the range before calling
        // this.
        fragment.loadDistance(DateUtils.Companion.formatDate(startCalendar),DateUtils.Companion.formatDate(endCalendar), filterLabel);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class DatePagerAdapter extends FragmentPagerAdapter {
        private DatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from tabTitles, whose order matches positions 0 to 3 in
            // onPageSelected, instantiateItem and getItem.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        // After a recreation the pager hands back the restored fragments instead of calling
        // getItem, so the fields are pointed at them.
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            DistanceFragment fragment = (DistanceFragment) super.instantiateItem(container, position);
            switch (position)
            {
                case 0:
                    todayFragment = fragment;
                    break;

                case 1:
                    yesterdayFragment = fragment;
                    break;

                case 2:
                    weekFragment = fragment;
                    break;

                case 3:
                    monthFragment = fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position)
            {
                case 0:
                    return todayFragment;

                case 1:
                    return yesterdayFragment;

                case 2:
                    return weekFragment;

                case 3:
                    return monthFragment;

                default:
                    // Only positions 0 to 3 occur, because getCount returns the four titles.
                    return null;
            }

        }
    }
}
