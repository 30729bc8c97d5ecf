/*
 * A bottom-bar item that inflates an icon and a title and switches between a normal and a selected
 * look. The constructor reads the icon, selected icon, title and selected flag from XML
 * attributes. setSelection later swaps the icon and turns the title colour theme blue or gray.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

/**
 * 底部 menu
 */

public class BottomBarMenu extends RelativeLayout {

    public ImageView icon;
    public TextView titleView;
    public Context context;

    public int iconRes;
    public int selectedIconRes;

    public String title = "";
    public Boolean selected = false;

    public BottomBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;

        // Inflating must come before findViewById, since iv and tv come from this layout.
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_menu, this);

        // Missing icons fall back to the launcher icon.
        TypedArray  ta = context.obtainStyledAttributes(attrs, R.styleable.BottomBarMenu, 0, 0);

        icon = findViewById(R.id.iv);
        titleView = findViewById(R.id.tv);

        iconRes = ta.getResourceId(R.styleable.BottomBarMenu_icon, R.mipmap.ic_launcher);
        selectedIconRes = ta.getResourceId(R.styleable.BottomBarMenu_selectedIcon, R.mipmap.ic_launcher);
        title = ta.getString(R.styleable.BottomBarMenu_title);
        selected = ta.getBoolean(R.styleable.BottomBarMenu_selected, false);
        // The TypedArray is recycled once every attribute has been read and must not be used after
        // this.
        ta.recycle();

        titleView.setText(title);
        if (selected) {
            icon.setImageResource(selectedIconRes);
            CommonUtils.setTextColorFromResource(this.context, R.color.theme_blue, titleView);
        } else {
            icon.setImageResource(iconRes);
            CommonUtils.setTextColorFromResource(this.context, R.color.title_gray, titleView);
        }
    }

    /**
     * Shows resId at once whatever the selected state, and it becomes the icon used whenever the
     * item is not selected.
     */
    public void setMenuIcon(int resId) {
        iconRes = resId;
        icon.setImageResource(resId);
    }

    public void setMenuTitle(String titleStr) {
        title = titleStr;
        titleView.setText(titleStr);
    }

    /**
     * select must not be null, since it is unboxed by the if below.
     */
    public void setSelection(Boolean select) {
        selected = select;
        if (selected) {
            icon.setImageResource(selectedIconRes);
            CommonUtils.setTextColorFromResource(this.context, R.color.theme_blue, titleView);
        } else {
            icon.setImageResource(iconRes);
            CommonUtils.setTextColorFromResource(this.context, R.color.title_gray, titleView);
        }
    }
}
