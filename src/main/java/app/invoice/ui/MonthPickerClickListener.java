/*
 * Opens a bottom-anchored dialog for choosing a month and year, with two wheels seeded from the
 * activity's current selection. The year wheel covers 100 years before and 99 after that year,
 * with the current year at item 100. A single Calendar, set to day 1 of the selected month, is
 * handed together with the title view to both wheel listeners and to the cancel handler.
 */
package app.invoice.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.ui.invoice.ReminderActivity;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 弹出月份选择器布局
 */

public final class MonthPickerClickListener implements View.OnClickListener {
    public final ReminderActivity activity;

    public MonthPickerClickListener(ReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // pendingIndex holds a year and lastIndex a zero-based month, as they are written into
        // Calendar.YEAR and Calendar.MONTH below.
        int yearIndex =  activity.pendingIndex;
        int monthIndex = activity.lastIndex;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_dialog_date_cal);
        LayoutInflater inflater = LayoutInflater.from(activity);


        View dialogView = inflater.inflate(R.layout.dialog_remind_month_chose, null);
        ImageView canelChoose = dialogView.findViewById(R.id.cancel_iv);
        TextView hintText = dialogView.findViewById(R.id.title_tv);
        WheelView monthWheel = dialogView.findViewById(R.id.month_wheel);
        WheelView yearWheel = dialogView.findViewById(R.id.year_wheel);

        // 初始化月份滚轮
        List<String> monthList = Arrays.asList( activity.getResources().getStringArray(R.array.month_array));
        monthWheel.setAdapter(new app.wheel.ArrayWheelAdapter(monthList, 6));
        monthWheel.setCurrentItem(monthIndex);

        // 初始化年份滚轮（当前年份±100年）
        List<String> yearList = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // Item i holds year yearIndex - 100 + i: for year Y, item 0 is Y-100, item 100 is Y
            // and item 199 is Y+99.
            yearList.add((i-100 + yearIndex) + "");
        }
        yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(yearList, 6));
        yearWheel.setCurrentItem(100);

        // 记录选择中的年月
        activity. pendingIndex = yearIndex;
        activity. lastIndex = monthIndex;

        Calendar calendar = Calendar.getInstance();
        // Day 1 is set before year and month so the current day of month cannot push the date into
        // the following month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, activity.pendingIndex);
        calendar.set(Calendar.MONTH, activity.lastIndex);

         hintText.setText(AppUtils.formatMonthYear( calendar.getTimeInMillis()));
        monthWheel.setOnItemSelectedListener(new MonthWheelSelectedListener(activity,calendar,hintText));

        // The listener gets yearIndex, the year at item 100, from which every item's year follows
        // as shown above.
        yearWheel.setOnItemSelectedListener(new YearWheelSelectedListener(activity,yearIndex,calendar,hintText));
        // 绑定Dialog布局
        builder.setView(dialogView);
        // The cancel listener is attached after create(), since it needs the Dialog instance.
        Dialog mMonthChoose = builder.create();
        mMonthChoose.show();

        // 绑定取消按钮
        canelChoose.setOnClickListener(new CancelMonthPickerClickListener(activity,calendar,mMonthChoose));

        // 设置Dialog底部显示
        Window window = mMonthChoose.getWindow();
        // No decor padding, full width and bottom gravity make the dialog span the screen's bottom
        // edge; these attributes are applied after show().
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }
}
