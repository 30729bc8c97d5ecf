/*
 * Reloads the current user's categories from the activity's local database into the activity's
 * category list, then sends empty message 0 to the activity's handler so the screen can react.
 */
package app.invoice.listeners;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.CategoryListActivity;

import java.util.ArrayList;

public final class CategoryListLoader implements Runnable {

    public final CategoryListActivity activity;

    @Override
    public final void run() {
        ArrayList itemsFromLocal =
                activity.database.getCategories(
                        MyApplication.userId
                );
        activity.categories.clear();
        // The list is cleared and refilled in place, so anything already holding this list object
        // sees the new contents without being handed a new list.
        activity.categories.addAll((ArrayList) itemsFromLocal.clone());
        activity.handler.sendEmptyMessage(0);
    }

    public CategoryListLoader(CategoryListActivity activity) {
        this.activity = activity;
    }

}
