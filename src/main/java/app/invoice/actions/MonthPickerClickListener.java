/*
 * Builds and shows the month-year picker over the reminder calendar. The tab's current picker year
 * and month fill two wheels and the title. A single Calendar is shared by the month and year
 * listeners, which write the choice back into tab.pickerIndex and tab.pickerOffset and refresh the
 * title. The same Calendar goes to MonthConfirmClickListener on the close icon, which rebuilds the
 * calendar pager from those tab fields.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Opens the month-year picker dialog when the user taps the calendar
 * status text. Presents two {@link WheelView}s for month and year
 * selection (100 years before and after the current one) and shows
 * the chosen month/year in the dialog title.
 */
public final class MonthPickerClickListener implements View.OnClickListener {

    private final ReminderActivityTab tab;

    public MonthPickerClickListener(ReminderActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        // The year is copied before any wheel can change it; the year list and YearSelectListener
        // both count from this fixed base.
        int selectIndex = tab.pickerIndex;
        int selectOffset = tab.pickerOffset;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(tab, R.style.Theme_dialog_date_cal);
        View promptView = LayoutInflater.from(tab).inflate(R.layout.dialog_remind_month_chose, null);
        final ImageView cancelView = (ImageView) promptView.findViewById(R.id.cancel_iv);
        final TextView titleView = (TextView) promptView.findViewById(R.id.title_tv);
        WheelView monthWheel = (WheelView) promptView.findViewById(R.id.month_wheel);
        WheelView yearWheel = (WheelView) promptView.findViewById(R.id.year_wheel);
        final List<String> monthlist = Arrays.asList(tab.getResources().getStringArray(R.array.month_array));
        monthWheel.setAdapter(new app.wheel.ArrayWheelAdapter(monthlist, 6));
        monthWheel.setCurrentItem(selectOffset);
        List<String> yearlist = new ArrayList<>();
        // The list has 200 years centred on the base: index i shows selectIndex - 100 + i, so for
        // 2024 index 0 is 1924, index 100 is 2024 and index 199 is 2123.
        for (int i = 0; i < 200; i++) {
            yearlist.add("" + (i - 100 + selectIndex));
        }
        yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(yearlist, 6));
        // Index 100 is the base year, matching the 100 that YearSelectListener subtracts.
        yearWheel.setCurrentItem(100);
        tab.pickerIndex = selectIndex;
        tab.pickerOffset = selectOffset;
        Calendar calendar = Calendar.getInstance();
        // The day is set to 1 before year and month so that a current day such as 31 cannot roll
        // the lenient Calendar into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, tab.pickerIndex);
        calendar.set(Calendar.MONTH, tab.pickerOffset);
        titleView.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
        monthWheel.setOnItemSelectedListener(new MonthSelectListener(tab, calendar, titleView));
        yearWheel.setOnItemSelectedListener(new YearSelectListener(tab, selectIndex, calendar, titleView));
        builder.setView(promptView);
        final Dialog dialog = builder.create();
        dialog.show();
        // The close icon confirms the selection rather than discarding it.
        cancelView.setOnClickListener(new MonthConfirmClickListener(tab, calendar, dialog));
        Window window = dialog.getWindow();
        View layout = window.getDecorView();
        // Decor padding is cleared and the width set to tab.dialogWidth, so the dialog spans that
        // width at the bottom centre.
        layout.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;
        params.width = tab.dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
