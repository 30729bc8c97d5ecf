package navigation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;

import s0.e_2;
import s0.g;

/**
 * Checks each bottom navigation item whose id matches the current destination or one of its
 * ancestors.
 */
public final class MenuItemCheckListener implements e_2.c {

    public final WeakReference menuView;

    public final e_2 navController;

    public MenuItemCheckListener(WeakReference menuView, e_2 navController) {
        this.menuView = menuView;
        this.navController = navController;
    }

    @Override
    public final void a(e_2 controller, g destination, Bundle args) {
        // Once the view has been collected, this listener removes itself from navController and
        // does nothing further.
        BottomNavigationView view = (BottomNavigationView) menuView.get();
        if (view == null) {
            this.navController.k.remove(this);
            return;
        }
        Menu menu = view.getMenu();
        for (int h = 0, size = menu.size(); h < size; h++) {
            final MenuItem item = menu.getItem(h);
            // check the item if the destination or one of its parents has the item's id
            boolean match = false;
            g dest = destination;
            // The destination itself is read before the loop test, so it must not be null.
            do {
                if (dest.c == item.getItemId()) {
                    match = true;
                    break;
                }
            } while ((dest = dest.b) != null);
            // Items that do not match are not unchecked here.
            if (match) {
                item.setChecked(true);
            }
        }
    }
}
