/*
 * Click handler that starts the company info screen with no extras, so it opens in create mode
 * rather than edit mode.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;

public final class AddCompanyClickListener implements View.OnClickListener {
    public final MainActivityTab activity;

    public AddCompanyClickListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, CompanyInfoActivityTab.class);
        // Request code 907 comes back to the activity's onActivityResult, and edits use 908
        // instead.
        activity.startActivityForResult(intent, 907);
    }
}
