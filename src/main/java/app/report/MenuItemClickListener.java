/*
 * Toolbar menu listener that reports every item click as unhandled by returning false.
 */
package app.report;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public final class MenuItemClickListener
implements Toolbar.OnMenuItemClickListener {
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }
}
