/*
 * Loads the current user's tax settings and rates from the database and copies them into
 * TaxActivity's fields. It then sends message 0 on the activity's handler so the screen can
 * refresh. It writes those fields from whatever thread runs it.
 */
package app.settings.listeners;

import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.settings.TaxActivity;

import app.invoice.SyncHelper;
import model.TaxInfo;

import java.util.ArrayList;

public final class TaxDataLoader implements Runnable {
    public final TaxActivity activity;

    public TaxDataLoader(TaxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.taxSettingsJson = activity.database.getTaxSettings(MyApplication.userId);
        TaxInfo taxInfo = SyncHelper.taxSettingsFromJson(activity.taxSettingsJson);
        // With no parsed settings the activity keeps its current apply, label, default rate,
        // inclusive and start values, but the rate list is still reloaded.
        if (taxInfo != null) {
            activity.apply = taxInfo.apply;
            activity.taxLabel = taxInfo.label;
            activity.defaultTaxId = taxInfo.defaultRate;
            activity.inclusive = taxInfo.inclusive;
            activity.taxNumber = taxInfo.startMonth;
            // Example: 4-15 gives startMonth 4 and startDay 15; a value with no dash or with
            // non-numbers throws.
            if (!TextUtils.isEmpty(activity.taxNumber)) {
                // stored as "month-day"
                activity.startMonth = Integer.parseInt(activity.taxNumber.split("-")[0]);
                activity.startDay = Integer.parseInt(activity.taxNumber.split("-")[1]);
                activity.startDayTemp = activity.startDay;
            }
        }
        ArrayList taxArrayList = activity.database.getTaxRates(MyApplication.userId);
        // Cleared and refilled in place rather than replaced, so references to the same list
        // object stay valid.
        activity.taxRates.clear();
        activity.taxRates.addAll((ArrayList) taxArrayList.clone());
        // Sent last, after every field has been written.
        activity.handler.sendEmptyMessage(0);
    }
}
