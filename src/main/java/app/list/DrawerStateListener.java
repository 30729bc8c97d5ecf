/*
 * Ties the navigation drawer to MainActivityTab by calling loadCompanies(0) once the drawer has
 * fully opened, not while it slides.
 */
package app.list;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.elnovel.invoice.ui_tab.MainActivityTab;

public final class DrawerStateListener implements DrawerLayout.DrawerListener {
    public final MainActivityTab activity;

    public DrawerStateListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * Dragging and settling states are ignored, so a partial pull that snaps back triggers no
     * reload.
     */
    @Override
    public final void onDrawerStateChanged(int newState) {
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        // Reloads the company list each time the drawer opens; the other drawer callbacks do nothing.
        activity.loadCompanies(0);
    }
}
