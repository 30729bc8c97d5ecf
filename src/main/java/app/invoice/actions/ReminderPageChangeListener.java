package app.invoice.actions;

import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import java.util.Calendar;

/**
 * Updates the calendar month header when the user swipes the calendar
 * ViewPager. Calculates the month offset relative to the center index
 * (2500) and updates {@code statusText} with the resulting month/year.
 */
public final class ReminderPageChangeListener implements ViewPager.OnPageChangeListener {

    private final ReminderActivityTab tab;

    public ReminderPageChangeListener(ReminderActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page 2500 is the anchor month (pickerIndex year, pickerOffset month), and each page away
     * shifts one month. From March, page 2502 gives May and page 2490 gives May of the previous
     * year. Calendar.add carries across year boundaries.
     */
    @Override
    public void onPageSelected(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, tab.pickerIndex);
        calendar.set(Calendar.MONTH, tab.pickerOffset);
        Log.e("page select", position + "  ");
        calendar.add(Calendar.MONTH, position - 2500);
        tab.statusText.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }
}
