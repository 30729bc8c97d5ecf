/*
 * A calendar day cell with a day number and a small tag below it. Callers set the highlighted,
 * clickable, today and due flags and then call updateAppearance, which maps them to the day's
 * background, its colour and the tag text. Setting a flag alone does not refresh the view.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

public class CalenderCell extends LinearLayout {
    public Context context;
    public TextView dayView;
    public TextView tagView;

    public boolean highlighted = false;
    public boolean clickable = true;
    public boolean today = false;
    public boolean due = false;

    public CalenderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_calender_cell, this);

        dayView = findViewById(R.id.day_tv);
        tagView = findViewById(R.id.tag_tv);
    }

    /**
     * A non-clickable day is light gray with no background even if highlighted; a highlighted day
     * gets the blue circle and white text; otherwise today is theme blue. The tag is chosen
     * separately, so a non-clickable today still shows its tag.
     */
    public final void updateAppearance() {
        if (!clickable) {
            dayView.setBackground(null);

            CommonUtils.setTextColorFromResource(this.context, R.color.light_gray, dayView);
        } else if (highlighted) {
            dayView.setBackground(context.getDrawable(R.drawable.blue_circle));

            CommonUtils.setTextColorFromResource(this.context, R.color.white, dayView);
        } else {
            if (today) {
                CommonUtils.setTextColorFromResource(this.context, R.color.theme_blue, dayView);
            } else {
                CommonUtils.setTextColorFromResource(this.context, R.color.text_color, dayView);
            }
            dayView.setBackground(null);
        }

        // today and due together give the combined today_due string; when neither is set the tag
        // is cleared.
        if (today) {
            if (due) {
                CommonUtils.setTextFromResource(this.context, R.string.today_due, tagView);
            } else {
                CommonUtils.setTextFromResource(this.context, R.string.today, tagView);
            }
        } else if (due) {
            CommonUtils.setTextFromResource(this.context, R.string.due, tagView);
        } else {
            tagView.setText("");
        }
    }

    public boolean getClick() {
        return clickable;
    }

    /**
     * Changes only the flag; updateAppearance must run for the cell to look disabled.
     */
    public void setClick(boolean flag) {
        clickable = flag;
    }

    public void setDay(int day) {
        // Appending "" turns the int into its decimal text, e.g. 7 gives "7".
        dayView.setText(day + "");
    }
}
