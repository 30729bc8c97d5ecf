/*
 * Drag-sort callbacks for the drawer menu. Each drop reorders menuItemsBackup, and b() pushes that
 * list into the menu adapter and decides whether the footer view is shown.
 */
package app.list;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.view.dslv.DragSortListView;

import model.DrawerItem;

import java.util.Collections;

public final class DragSortListener implements DragSortListView.g {
    public final MainActivityTab activity;

    public DragSortListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void a(int from, int to) {
        // the first two positions cannot be swapped into
        if (to > 1) {
            // swap exchanges only the two entries and does not shift the ones between; e.g. from 4
            // to 2 turns [A,B,C,D,E] into [A,B,E,D,C].
            Collections.swap(activity.menuItemsBackup, from, to);
        }
    }

    @Override
    public final void remove() {
    }

    @Override
    public final void b() {
        activity.menuAdapter.setItems(activity.menuItemsBackup);
        activity.menuAdapter.notifyDataSetChanged();

        // Only the first type 1 item decides. If it is not the last entry, hasHiddenItems becomes
        // true; if no item has type 1, the flag keeps its old value.
        for (DrawerItem item : activity.menuItemsBackup) {
            if (item.type == 1) {
                if (activity.menuItemsBackup.indexOf(item) < (activity.menuItemsBackup.size() - 1)) {
                    activity.hasHiddenItems = true;
                } else {
                    activity.hasHiddenItems = false;
                }
                break;
            }
        }

        // The footer count checks keep the footer from being added twice or removed when it is
        // absent.
        if (activity.hasHiddenItems) {
            if (activity.listView.getFooterViewsCount() > 0) {
                activity.listView.removeFooterView(activity.footerView);
            }
        } else {
            if (activity.listView.getFooterViewsCount() <= 0) {
                activity.listView.addFooterView(activity.footerView, null, false);
            }
        }
    }
}
