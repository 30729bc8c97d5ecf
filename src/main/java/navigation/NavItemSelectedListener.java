/*
 * Bottom navigation selection handler that hands off to NavigationItemHelper.navigateToItem and
 * returns its result. The item is therefore shown as selected only when the navigation actually
 * happened.
 */
package navigation;

import android.view.MenuItem;

import androidx.navigation.NavController;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class NavItemSelectedListener
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    public final NavController navController;

    public NavItemSelectedListener(NavController navController) {
        this.navController = navController;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        return NavigationItemHelper.navigateToItem(item, navController);
    }
}
