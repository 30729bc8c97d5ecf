/*
 * Builds month grids for a pager with a fixed number of pages, where the middle page shows the
 * base month and each page to either side shifts the month by one. instantiateItem inflates a page
 * and fills weekly rows of date cells by walking a Calendar day by day. While it fills the cells,
 * it disables past days, flags the due date stored by setToday, and highlights the selected date.
 * Each cell's click moves the highlight through the adapter-wide selectedCell and reports the new
 * date to listener. The base, selected and due fields are read each time a page is built, so
 * changing them affects only pages built afterwards.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elnovel.invoice.view.CalenderCell;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import app.callback.ValueChangeListener;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Adapter for pager view inside calendar.
 */

public final class CalendarPagerAdapter extends PagerAdapter {
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View content = LayoutInflater.from(context).inflate(R.layout.layout_calendar_page, null);
        LinearLayout contentCell = (content.findViewById(R.id.content_ll));

        Calendar cal = Calendar.getInstance();

        //set basic date
        cal.set(Calendar.YEAR, baseYear);
        cal.set(Calendar.MONTH, baseMonth);
        // Starting from day 1 makes the first row begin at the month's first weekday, and the
        // month shift below never lands on a day that does not exist in the target month.
        cal.set(Calendar.DATE, 1);

        //move next or previous.
        cal.add(Calendar.MONTH, (position - (TOTAL_PAGER_COUNT /2)));

        //current year, month for judge
        int year = cal.get(Calendar.YEAR);
        // The month offset is position minus 2500, so position 2500 is the base month, 2501 the
        // next and 2499 the previous (about 208 years either way). Year and month are captured
        // here because cal moves forward day by day below, while the comparisons need the page's
        // own month.
        int month = cal.get(Calendar.MONTH);

        Log.e("set year date", cal.get(Calendar.YEAR) + " " + cal.get(Calendar.MONTH)+"   " + position);

        // count is the number of week rows the month spans. With Sunday as the first day of the
        // week, a 31-day month that starts on a Saturday spans 6 rows: 1, 2–8, 9–15, 16–22, 23–29
        // and 30–31.
        int count = cal.getActualMaximum(Calendar.WEEK_OF_MONTH),
                dateMaximum = cal.getActualMaximum(Calendar.DATE);
        for (int m = 0; m < count; m++) {
            //line cell
            View cell = LayoutInflater.from(context).inflate(R.layout.view_calender_line, null);
            LinearLayout lineCell = (cell.findViewById(R.id.line_ll));

                // Columns 1 to 7 line up with Calendar.DAY_OF_WEEK from SUNDAY (1) to SATURDAY
                // (7). A cell is filled only when cal's weekday equals its column, so the cells
                // before the 1st in the first row stay blank.
                for (int n = 1; n < 8; n++) {
                    //date cell
                    CalenderCell dateCell = (CalenderCell) lineCell.getChildAt(n - 1);
                    int weekNum = cal.get(Calendar.DAY_OF_WEEK),
                            day = cal.get(Calendar.DATE);
                    if (weekNum == n) {
                        dateCell.setDay(day);

                        Log.e("cal date", weekNum + " " +day + "  " + cal.getTime());
                        // The tag keeps the cell's timestamp, and the click handler reads it back
                        // to get the year, month and day.
                        dateCell.setTag(cal.getTimeInMillis());
                        // In the device's current month, only days before today are disabled. In
                        // other months, the cell's timestamp is compared with now, so every day of
                        // an earlier month is disabled and later months stay clickable.
                        if (currentYear == year && currentMonth == month) {
                            //today.
                            if (currentDay == day) {
                                dateCell.today = true;
                            } else if (day < currentDay){
                                dateCell.setClick(false);
                            }
                        } else if (cal.getTimeInMillis() < System.currentTimeMillis()){
                            //past set unclickable.
                            dateCell.setClick(false);
                        }

                        //due date.
                        if (todayYear == year
                                    && todayMonth == month
                                    && todayDay == day) {
                            dateCell.due = true;
                        }

                        //select item.
                        if (selectedYear == year
                                && selectedMonth == month
                                && selectedDay == day) {
                            dateCell.highlighted = true;
                            // selectedCell is shared by all pages, so it holds the last built cell
                            // matching the selection, and a click clears its highlight even when
                            // it is on another page.
                            selectedCell = dateCell;
                        }

                        dateCell.updateAppearance();
                        dateCell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cells disabled above ignore clicks and leave the selection
                                // unchanged.
                                if (!dateCell.getClick()) return;
                                if (selectedCell != null) {
                                    selectedCell.highlighted = false;
                                    selectedCell.updateAppearance();
                                }
                                dateCell.highlighted = true;
                                dateCell.updateAppearance();
                                selectedCell = dateCell;

                                long time = (long) selectedCell.getTag();
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(time);
                                selectedYear = cal.get(Calendar.YEAR);
                                selectedMonth = cal.get(Calendar.MONTH);
                                // The listener gets a zero-based month, as Calendar.MONTH returns
                                // it.
                                selectedDay = cal.get(Calendar.DAY_OF_MONTH);

                                if (listener != null) {
                                    listener.onValueChanged(selectedYear, selectedMonth, selectedDay);
                                }
                            }
                        });

                        // cal moves forward only after a cell is filled, so the walk carries on
                        // into the next row. The break stops on the month's last day, so no day of
                        // the next month is shown.
                        cal.add(Calendar.DATE, 1);
                        if (day == dateMaximum) {
                            break;
                        }
                    }
                }

            contentCell.addView(cell);
        }
        // The page view is its own key object, which matches the identity check in
        // isViewFromObject.
        container.addView(content);
        return content;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are not cached, so a page is rebuilt when it is shown again.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return TOTAL_PAGER_COUNT;
    }

    private static final int TOTAL_PAGER_COUNT = 5000;
    public Calendar calendar;
    public int currentYear, currentMonth, currentDay;
    public int baseYear, baseMonth;

    public int todayYear, todayMonth, todayDay;

    public int selectedYear, selectedMonth, selectedDay;
    public Context context;
    public ValueChangeListener listener;


    public CalenderCell selectedCell = null;

    public CalendarPagerAdapter(Context context) {
        this.context = context;
        calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        Log.e("due date", todayYear + "  " + todayMonth +"  " + todayDay);
    }

    /**
     * Fills todayYear, todayMonth and todayDay, which instantiateItem uses only to set the due
     * flag. The device's current date comes from the constructor instead.
     */
    public void setToday(long todayMillis) {
        calendar.setTimeInMillis(todayMillis);
        todayYear = calendar.get(Calendar.YEAR);
        todayMonth  =calendar.get(Calendar.MONTH);
        todayDay = calendar.get(Calendar.DATE);
    }
}
