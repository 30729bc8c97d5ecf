package navigation;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import s0.e_2;

public final class NavItemSelectedListener
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    public final e_2 navController;

    public NavItemSelectedListener(e_2 navController) {
        this.navController = navController;
    }

    /**
     * Returning false when navigation fails leaves the tapped item unselected in the bottom
     * navigation view.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        return NavigationItemHelper.navigateToItem(item, navController);
    }
}
