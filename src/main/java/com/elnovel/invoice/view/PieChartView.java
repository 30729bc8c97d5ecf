/*
 * setData turns each slice's "data" value into a sweep angle in degrees and stores the list;
 * onDraw lays the angles end to end inside a centred square. With no slices a light grey disc is
 * drawn instead.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A pie of the report's largest entries: each slice's "data" value as a share of the total.
 */
public class PieChartView extends View {

    /** Slice colours, in slice order (the sixth is the "others" slice). */
    public static final int[] COLORS = {0xFF3B8DF5, 0xFF4CD7A8, 0xFFFFB64C, 0xFFFF6F6F, 0xFF9C7CF5, 0xFFB8BEC8};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final List<Float> sweeps = new ArrayList<>();

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<Map<String, Object>> slices, double total) {
        sweeps.clear();
        for (Map<String, Object> slice : slices) {
            // The value is read through its string form, so a number or a numeric string both
            // work; a missing key gives "null" and parseDouble throws.
            double value = Double.parseDouble(String.valueOf(slice.get("data")));
            // Values 30 and 10 with total 40 give sweeps of 270 and 90 degrees; a zero or negative
            // total makes every sweep 0 instead of dividing by zero.
            sweeps.add(total > 0 ? (float) (360 * value / total) : 0f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pie is the largest square inside the padding, centred along the longer axis.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left, top, left + size, top + size);
        if (sweeps.isEmpty()) {
            paint.setColor(Color.LTGRAY);
            canvas.drawOval(oval, paint);
            return;
        }
        // Angles run clockwise from -90 degrees, which is twelve o'clock.
        float start = -90;
        for (int i = 0; i < sweeps.size(); i++) {
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(oval, start, sweeps.get(i), true, paint);
            start += sweeps.get(i);
        }
    }
}
