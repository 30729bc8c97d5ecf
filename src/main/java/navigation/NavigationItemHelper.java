package navigation;

import android.view.MenuItem;

import com.elnovel.invoicepro.a.R;

import s0.e_2;
import s0.g;
import s0.h_2;
import s0.k_2;

public final class NavigationItemHelper {

    /**
     * Navigates to the item's id with the default animations; returns false instead of throwing
     * when that navigation is rejected.
     */
    public static boolean navigateToItem(MenuItem item, e_2 navController) {
        boolean handled = false;
        int popUpToId;
        // items outside the secondary menu category pop up to the graph's start destination
        if ((item.getOrder() & 0x30000) == 0) {
            g startDestination = navController.d;
            if (startDestination == null) {
                throw new IllegalStateException("You must call setGraph() before calling getGraph()");
            }
            // Nested graphs are followed through their start entries until a non-graph destination
            // is reached; its id becomes the pop-up target.
            while (startDestination instanceof h_2) {
                h_2 graph = (h_2) startDestination;
                startDestination = graph.g(graph.l, true);
            }
            popUpToId = startDestination.c;
        } else {
            // -1 leaves no pop-up target.
            popUpToId = -1;
        }
        k_2 options = new k_2(true, popUpToId, false,
                R.anim.nav_default_enter_anim,
                R.anim.nav_default_exit_anim,
                R.anim.nav_default_pop_enter_anim,
                R.anim.nav_default_pop_exit_anim);
        // Only IllegalArgumentException is caught; any other exception still propagates.
        try {
            navController.d(item.getItemId(), options);
            handled = true;
        } catch (IllegalArgumentException ignore) {
        }
        return handled;
    }
}
