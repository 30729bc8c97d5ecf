package base;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Ties a drawer to a toolbar: the navigation icon is an arrow-drawable that follows the drawer's
 * slide and opens or closes the drawer when pressed. Subclasses react to a fully opened (a()) or
 * fully closed (d()) drawer.
 */
public class ToolbarDrawerToggle implements DrawerLayout.DrawerListener {

    /** Sets the navigation button's accessibility description on the toolbar. */
    public static final class Delegate {
        public final Toolbar toolbar;

        public Delegate(Toolbar toolbar) {
            this.toolbar = toolbar;
        }

        public void setActionDescription(int resId) {
            toolbar.setNavigationContentDescription(resId);
        }
    }

    public final Delegate delegate;
    public final DrawerLayout drawerLayout;
    public final DrawerArrowDrawable slider;
    public boolean indicatorEnabled = true;
    /** String resources describing the button while the drawer is open or closed; 0 for none. */
    public int openedDescription;
    public int closedDescription;

    public ToolbarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        this.delegate = new Delegate(toolbar);
        this.slider = new DrawerArrowDrawable(toolbar.getContext());
        toolbar.setNavigationIcon(slider);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ToolbarDrawerToggle.this.drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    ToolbarDrawerToggle.this.drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    ToolbarDrawerToggle.this.drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /** 0 shows the menu icon, 1 the back arrow. */
    public void setPosition(float position) {
        if (position == 1f) {
            slider.setVerticalMirror(true);
        } else if (position == 0f) {
            slider.setVerticalMirror(false);
        }
        slider.setProgress(position);
    }

    /** The drawer is fully open. */
    public void a() {
        setPosition(1f);
    }

    /** The drawer is fully closed. */
    public void d() {
        setPosition(0f);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        d();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
