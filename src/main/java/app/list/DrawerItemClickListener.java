/*
 * Handles taps on the full drawer menu list. A type 0 item either opens settings or becomes the
 * selected entry, which both menu adapters highlight and selectMenuItem shows. Items of any other
 * type only close the drawer.
 */
package app.list;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.settings.SettingsActivityTab;
import com.elnovel.invoicepro.a.R;

import model.DrawerItem;

public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivityTab activity;

    public DrawerItemClickListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DrawerItem item = activity.menuItems.get(position);
        int itemType = item.type;
        String select_title = null;
        if (itemType == 0) {
            // A type 0 item needs a non-null title, since it is dereferenced below.
            select_title = item.title;
            // Settings is recognized by matching the localized settings string, and opening it
            // leaves the current selection unchanged.
            if (activity.getResources().getString(R.string.settings).equals(select_title)) {
                Intent intent = new Intent(activity, SettingsActivityTab.class);
                // Request code 882 returns the settings result to the activity.
                activity.startActivityForResult(intent, 882);
            } else {
                // Compared before selectedMenuTitle is overwritten, so the menu is rebuilt only
                // when the selection changes.
                if (!select_title.equals(activity.selectedMenuTitle)) {
                    activity.supportInvalidateOptionsMenu();
                }
                activity.selectedMenuTitle = select_title;
                activity.subMenuAdapter.selectedTitle = select_title;
                activity.subMenuAdapter.notifyDataSetChanged();
                activity.menuAdapter.selectedTitle = activity.selectedMenuTitle;
                activity.menuAdapter.notifyDataSetChanged();
                MainActivityTab.selectMenuItem(activity, activity.selectedMenuTitle);
            }
        }
        // Runs for every tap, including settings and items that are not type 0.
        activity.drawerLayout.closeDrawers();
    }
}
