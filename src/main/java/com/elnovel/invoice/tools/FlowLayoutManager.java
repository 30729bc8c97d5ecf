package com.elnovel.invoice.tools;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out items left to right, wrapping to a new line when a row is full (tags, chosen lines),
 * and reports the height of the laid-out content to heightListener.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    public interface OnHeightChangedListener {
        void onHeightChanged(int height);
    }

    public OnHeightChangedListener heightListener;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            if (x + w > right && x > left) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        if (heightListener != null) {
            heightListener.onHeightChanged(y + lineHeight - getPaddingTop());
        }
    }
}
