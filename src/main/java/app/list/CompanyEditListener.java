/*
 * Opens the company info screen in edit mode for the company at a list position. The company id
 * and the position both travel in the intent extras.
 */
package app.list;

import android.content.Intent;

import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;

import app.callback.IndexListener;

public final class CompanyEditListener implements IndexListener {
    public final MainActivityTab activity;

    public CompanyEditListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onIndexChanged(int position) {
        // position must be a valid index into activity.companies, or get throws.
        String companyId = activity.companies.get(position).companyId;
        Intent intent = new Intent(activity, CompanyInfoActivityTab.class);
        intent.putExtra("isEdit", true);
        intent.putExtra("company_id", companyId);
        intent.putExtra("position", position);
        // Request code 908 keeps edits apart from the 907 used to add a company.
        activity.startActivityForResult(intent, 908);
    }
}
