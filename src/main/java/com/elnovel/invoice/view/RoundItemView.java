/*
 * A centred text label whose background and text colour are rebuilt on each setChecked call; the
 * constructor starts it unchecked, and setTitle only sets the text.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.elnovel.invoicepro.a.R;

/**
 * A rounded choice (month, quarter, year): filled in the theme colour while checked, outlined
 * otherwise.
 */
public class RoundItemView extends AppCompatTextView {

    public RoundItemView(Context context) {
        this(context, null);
    }

    public RoundItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setChecked(false);
    }

    public void setTitle(String title) {
        setText(title);
    }

    /**
     * Both states share a 16dp corner radius and a theme-coloured border at least one pixel wide;
     * checking swaps the fill and text colours between theme and white, and also sets the view's
     * selected state.
     */
    public void setChecked(boolean checked) {
        int theme = ContextCompat.getColor(getContext(), R.color.theme_blue);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(getResources().getDisplayMetrics().density * 16);
        shape.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), theme);
        shape.setColor(checked ? theme : ContextCompat.getColor(getContext(), R.color.white));
        setBackground(shape);
        setTextColor(checked ? ContextCompat.getColor(getContext(), R.color.white) : theme);
        setSelected(checked);
    }
}
