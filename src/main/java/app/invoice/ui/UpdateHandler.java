/*
 * Repaints InvoiceFocusFragment's summary on its looper from the fields loadData filled, whatever
 * the message code. Each total gets the currency symbol in front, counts above zero are shown and
 * zero counts are blanked, and the empty-state layout or the list is shown before the adapter
 * receives the invoices.
 */
package app.invoice.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.elnovel.invoice.MyApplication;

import app.invoice.AppUtils;

public final class UpdateHandler extends Handler {
    public final InvoiceFocusFragment fragment;

    public UpdateHandler(InvoiceFocusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        AppUtils.appendFormattedDoubleToView(fragment.overdueTotal, new StringBuilder().append(MyApplication.currencySymbol), fragment.overdueSumView);
        // A zero count leaves the badge empty rather than showing 0.
        if (fragment.overdueCount > 0) {
            AppUtils.appendIntToView(new StringBuilder(), fragment.overdueCount, "", fragment.overdueCountView);
        } else {
            fragment.overdueCountView.setText("");
        }

        AppUtils.appendFormattedDoubleToView(fragment.unpaidTotal, new StringBuilder().append(MyApplication.currencySymbol), fragment.unpaidSumView);

        if (fragment.unpaidCount > 0) {
            AppUtils.appendIntToView(new StringBuilder(), fragment.unpaidCount, "", fragment.unpaidCountView);
        } else {
            fragment.unpaidCountView.setText("");
        }

        AppUtils.appendFormattedDoubleToView(fragment.unsentTotal, new StringBuilder().append(MyApplication.currencySymbol), fragment.unsentSumView);

        if (fragment.unsentCount > 0) {
            AppUtils.appendIntToView(new StringBuilder(), fragment.unsentCount, "", fragment.unsentCountView);
        } else {
            fragment.unsentCountView.setText("");
        }

        // With no invoices the placeholder replaces the list.
        if (fragment.invoices.size() > 0){
            fragment.noDataLayout.setVisibility(View.GONE);
            fragment.dataListLayout.setVisibility(View.VISIBLE);
        }else{
            fragment.noDataLayout.setVisibility(View.VISIBLE);
            fragment.dataListLayout.setVisibility(View.GONE);
        }

        // The adapter receives the list already swapped by the runnable loadData posted earlier to
        // this same handler.
        fragment.adapter.replaceItems(fragment.invoices);
        fragment.adapter.notifyDataSetChanged();
    }
}
