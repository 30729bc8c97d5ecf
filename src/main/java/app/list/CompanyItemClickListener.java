/*
 * Makes the tapped company the current one. It stores the id in preferences,
 * MyApplication.companyId and the adapter's selectedId, then refreshes the highlight and swaps
 * both logo views. Last, it broadcasts company_change locally and closes the popup.
 */
package app.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

public final class CompanyItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivityTab activity;

    public CompanyItemClickListener(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String companyId = activity.companies.get(position).companyId;
        String logo = activity.companies.get(position).logoId;
        app.outline.StringAndPrefsUtils.commitString(activity.prefs, "company_chose_id", companyId);
        MyApplication.companyId = companyId;
        activity.companyAdapter.selectedId = companyId;
        activity.companyAdapter.notifyDataSetChanged();

        // An empty logo id skips loading, and a null bitmap from either path falls back to the
        // default company logo in both views.
        Bitmap logoBitmap = null;
        if (!TextUtils.isEmpty(logo)) {
            logoBitmap = activity.loadCompanyLogo(logo);
        }

        if (logoBitmap != null) {
            activity.userLogo.setImageBitmap(logoBitmap);
            activity.companyLogo.setImageBitmap(logoBitmap);
        } else {
            activity.userLogo.setImageResource(R.mipmap.company_logo);
            activity.companyLogo.setImageResource(R.mipmap.company_logo);
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this app get
        // company_change.
        Intent intent = app.outline.StringAndPrefsUtils.newIntent("company_change");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        activity.mPopWindow.dismiss();
    }
}
