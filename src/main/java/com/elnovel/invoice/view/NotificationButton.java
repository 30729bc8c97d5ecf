/*
 * Builds the bell view on demand and keeps the last count in a field, so setCount may be called
 * before or after the view exists; onCreateActionView reapplies the stored count to the new badge.
 * Clicks anywhere on the 48dp frame reach clickListener, a public field that is read at click
 * time.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

/**
 * The toolbar's notification bell (the action provider of the "notifi" menu item): a bell with a
 * badge showing how many notifications are due. A click is passed to clickListener.
 */
public class NotificationButton extends ActionProvider {

    public interface OnButtonClickListener {
        void onButtonClick();
    }

    public OnButtonClickListener clickListener;
    private final Context context;
    private TextView badge;
    private int count;

    public NotificationButton(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        // Sizes are in dp converted by the screen density: at density 2 the frame is 96 by 96
        // pixels, the bell 48 and the badge 32 in the top end corner.
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout frame = new FrameLayout(context);
        int size = (int) (48 * density);
        frame.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        ImageView bell = new ImageView(context);
        bell.setImageResource(android.R.drawable.ic_popup_reminder);
        frame.addView(bell, new FrameLayout.LayoutParams((int) (24 * density), (int) (24 * density), Gravity.CENTER));
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        badge.setBackground(dot);
        frame.addView(badge, new FrameLayout.LayoutParams((int) (16 * density), (int) (16 * density), Gravity.TOP | Gravity.END));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onButtonClick();
                }
            }
        });
        // Without this a new badge would show as an empty red dot until the next setCount call.
        setCount(count);
        return frame;
    }

    /** Shows count on the badge, "99+" above 99; no badge at 0. */
    public void setCount(int count) {
        this.count = count;
        // Before the view is created only the count is stored.
        if (badge != null) {
            // For example 5 shows "5" and 150 shows "99+"; zero or a negative count hides the
            // badge.
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public int getCount() {
        return count;
    }
}
