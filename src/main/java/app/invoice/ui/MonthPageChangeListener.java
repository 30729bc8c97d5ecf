/*
 * Updates the activity's month label when the pager selects a page, treating page 2500 as the
 * month given by pendingIndex (year) and lastIndex (month).
 */
package app.invoice.ui;

import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.util.AppUtils;

import java.util.Calendar;

/**
 * ViewPager页面变化时更新提示文本
 */
public final class MonthPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ReminderActivity activity;

    public MonthPageChangeListener(ReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before year and month so today's day of month cannot overflow, e.g. 31 into
        // a 30-day month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, activity.pendingIndex);
        calendar.set(Calendar.MONTH, activity.lastIndex);
        Log.e("page select",position+"  ");
        // Each page away from 2500 moves one month: page 2501 is the next month and page 2488 a
        // year earlier, with Calendar rolling the year over.
        calendar.add(Calendar.MONTH, position - 2500);

        activity.hintText.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }

    @Override public void onPageScrolled(int i, float v, int i1) {}
    @Override public void onPageScrollStateChanged(int i) {}
}
