package app.list;

import androidx.drawerlayout.widget.DrawerLayout;

import com.elnovel.invoice.ui_tab.MainActivityTab;

public final class DrawerStateListener implements DrawerLayout.c {
    public final MainActivityTab activity;

    public DrawerStateListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void d() {
    }

    @Override
    public final void c(float slideOffset) {
    }

    @Override
    public final void b() {
    }

    @Override
    public final void a() {
        // Reloads the company list each time a() fires; the other drawer callbacks do nothing.
        activity.loadCompanies(0);
    }
}
