// Stand-in for com.contrarywind.view.WheelView (wheelview / Android-PickerView, not served): a wheel
// that shows its adapter's items around the chosen one, scrolls and flings with a finger (through the
// app's app.wheel.FlingListener and timer.FlingTask) and reports the item it comes to rest on.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import app.wheel.FlingListener;
import app.wheel.WheelSelectListener;

public class WheelView extends View {
    /** Items shown above and below the chosen one. */
    private static final int ROWS = 2;

    /** Runs the fling steps (app.wheel.FlingListener schedules them here). */
    public final ScheduledExecutorService flingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WheelView");
        t.setDaemon(true);
        return t;
    });
    /** The running fling, if any. */
    public ScheduledFuture<?> flingFuture;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private WheelAdapter adapter;
    private WheelSelectListener listener;
    private boolean cyclic = true;
    private int selectedItem;
    /** Distance scrolled past the chosen item, in px; positive towards later items. */
    private float offset;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new FlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public final WheelAdapter getAdapter() {
        return adapter;
    }

    public final void setCurrentItem(int index) {
        cancelFling();
        selectedItem = index;
        offset = 0;
        invalidate();
    }

    public final int getCurrentItem() {
        if (adapter == null) return 0;
        return Math.max(0, Math.min(selectedItem, adapter.getItemsCount() - 1));
    }

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** Size in dp, as the library takes it. */
    public final void setTextSize(float size) {
        if (size > 0) {
            paint.setTextSize(size * getResources().getDisplayMetrics().density);
            requestLayout();
            invalidate();
        }
    }

    public final void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public final void setOnItemSelectedListener(WheelSelectListener listener) {
        this.listener = listener;
    }

    /** Stops a running fling. */
    public final void cancelFling() {
        if (flingFuture != null && !flingFuture.isCancelled()) {
            flingFuture.cancel(true);
            flingFuture = null;
        }
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    /** Scrolls by dy px (positive towards later items); a wheel that is not cyclic stops at its ends. */
    public final void scrollBy(float dy) {
        offset += dy;
        if (!cyclic && adapter != null) {
            float h = itemHeight();
            offset = Math.max(-selectedItem * h, Math.min((adapter.getItemsCount() - 1 - selectedItem) * h, offset));
        }
        invalidate();
    }

    /** Comes to rest on the item nearest the centre and reports it. */
    public final void settle() {
        if (adapter == null || adapter.getItemsCount() == 0) return;
        int count = adapter.getItemsCount();
        selectedItem += Math.round(offset / itemHeight());
        offset = 0;
        selectedItem = cyclic ? Math.floorMod(selectedItem, count) : Math.max(0, Math.min(selectedItem, count - 1));
        invalidate();
        if (listener != null) listener.onItemSelected(getCurrentItem());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * (2 * ROWS + 1)), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) return;
        int count = adapter.getItemsCount();
        float h = itemHeight();
        float position = selectedItem + offset / h;
        int base = (int) Math.floor(position);
        float centreY = getHeight() / 2f;
        for (int k = -ROWS - 1; k <= ROWS + 1; k++) {
            int index = base + k;
            if (cyclic) index = Math.floorMod(index, count);
            else if (index < 0 || index >= count) continue;
            float distance = base + k - position;
            paint.setColor(Math.abs(distance) < 0.5f ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f,
                    centreY + distance * h + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFling();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy(lastY - event.getRawY());
                lastY = event.getRawY();
                break;
            default:
                if (!flung) settle();
        }
        return true;
    }
}
