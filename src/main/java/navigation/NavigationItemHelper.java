/*
 * Navigates to the destination whose id matches a menu item, using single-top launch and the
 * default navigation animations, and reports whether the navigation happened.
 */
package navigation;

import android.view.MenuItem;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;

import com.elnovel.invoicepro.a.R;

public final class NavigationItemHelper {

    public static boolean navigateToItem(MenuItem item, NavController navController) {
        boolean handled = false;
        int popUpToId;
        // items outside the secondary menu category pop up to the graph's start destination
        if ((item.getOrder() & 0x30000) == 0) {
            NavDestination startDestination = navController.getGraph();
            if (startDestination == null) {
                throw new IllegalStateException("You must call setGraph() before calling getGraph()");
            }
            // Nested graphs are unwrapped until a plain destination is reached, because a graph's
            // start destination can itself be a graph.
            while (startDestination instanceof NavGraph) {
                NavGraph graph = (NavGraph) startDestination;
                startDestination = graph.findNode(graph.getStartDestination());
            }
            popUpToId = startDestination.getId();
        } else {
            // -1 gives no pop-up target, so nothing is popped for secondary items.
            popUpToId = -1;
        }
        NavOptions options = new NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(popUpToId, false)
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim).build();
        try {
            navController.navigate(item.getItemId(), null, options);
            // An id the controller cannot resolve throws IllegalArgumentException. The exception
            // is swallowed, so the method returns false instead of crashing.
            handled = true;
        } catch (IllegalArgumentException ignore) {
        }
        return handled;
    }
}
