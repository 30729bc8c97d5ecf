/*
 * Handles taps on the visible drawer list. Unlike the full-list handler, it stores the tapped
 * title as the selection even for settings, and it passes every tap to selectMenuItem.
 */
package app.list;

import android.view.View;
import android.widget.AdapterView;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

public final class DrawerListClickListener implements AdapterView.OnItemClickListener {
    public final MainActivityTab activity;

    public DrawerListClickListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String select_title = activity.visibleMenuItems.get(position).title;
        // The old title is kept before the overwrite, so the options menu is invalidated only when
        // the selection really changes.
        String previous_title = activity.selectedMenuTitle;
        activity.selectedMenuTitle = select_title;
        // For settings only the field changes, and the adapters keep highlighting the earlier
        // entry.
        if (!activity.getResources().getString(R.string.settings).equals(select_title)) {
            if (!select_title.equals(previous_title)) {
                activity.supportInvalidateOptionsMenu();
            }
            activity.subMenuAdapter.selectedTitle = activity.selectedMenuTitle;
            activity.subMenuAdapter.notifyDataSetChanged();
            activity.menuAdapter.selectedTitle = activity.selectedMenuTitle;
            activity.menuAdapter.notifyDataSetChanged();
        }
        MainActivityTab.selectMenuItem(activity, activity.selectedMenuTitle);
    }
}
