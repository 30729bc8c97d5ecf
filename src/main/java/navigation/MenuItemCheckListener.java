/*
 * Keeps the checked item of a bottom navigation view in step with the current destination. For
 * each menu item it walks from the destination up through its parents and checks the item whose id
 * matches. The view is held weakly, and once it has been collected the listener removes itself
 * from the controller and does nothing more.
 */
package navigation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.lang.ref.WeakReference;

public final class MenuItemCheckListener implements NavController.OnDestinationChangedListener {

    public final WeakReference menuView;

    public final NavController navController;

    public MenuItemCheckListener(WeakReference menuView, NavController navController) {
        this.menuView = menuView;
        this.navController = navController;
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle args) {
        BottomNavigationView view = (BottomNavigationView) menuView.get();
        if (view == null) {
            this.navController.removeOnDestinationChangedListener(this);
            return;
        }
        Menu menu = view.getMenu();
        for (int h = 0, size = menu.size(); h < size; h++) {
            final MenuItem item = menu.getItem(h);
            // check the item if the destination or one of its parents has the item's id
            boolean match = false;
            NavDestination dest = destination;
            // The do-while tests the destination itself before any parent and stops at the root,
            // whose parent is null.
            do {
                if (dest.getId() == item.getItemId()) {
                    match = true;
                    break;
                }
            } while ((dest = dest.getParent()) != null);
            // Items that don't match are not touched here.
            if (match) {
                item.setChecked(true);
            }
        }
    }
}
