/*
 * Reloads the current user's categories from the tab's database, replaces the tab's shared
 * category list with a copy of them, then sends message 0 to the tab's handler so the list can be
 * shown.
 */
package app.expense;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.item.CategoryListActivityTab;

import java.util.ArrayList;

public final class CategoryRefreshTask implements Runnable {
   public CategoryRefreshTask(CategoryListActivityTab tab) {
      this.tab = tab;
   }

   @Override
   public final void run() {
      ArrayList list = this.tab.database.getCategories(MyApplication.userId);
      this.tab.categories.clear();
      this.tab.categories.addAll((ArrayList)list.clone());
      this.tab.handler.sendEmptyMessage(0);
   }

   public final CategoryListActivityTab tab;
}
