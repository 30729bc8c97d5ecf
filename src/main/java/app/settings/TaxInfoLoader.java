/*
 * Reads the current user's tax settings string and tax rates from the owner's database into the
 * tax fragment's fields, then sends message 0 to its refreshHandler so the screen can redraw.
 */
package app.settings;

import android.text.TextUtils;

import app.invoice.AppUtils;
import app.invoice.SyncHelper;
import model.TaxInfo;
import com.elnovel.invoice.MyApplication;

import java.util.ArrayList;

public final class TaxInfoLoader implements Runnable {
    public final TaxFragment owner;

    public TaxInfoLoader(TaxFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.savedTaxInfo = this.owner.taxDb.getTaxSettings(MyApplication.userId);
        TaxInfo tax = SyncHelper.taxSettingsFromJson(this.owner.savedTaxInfo);
        AppUtils.logAppend(new StringBuilder(), this.owner.savedTaxInfo, " ", "tax info??");
        // If the settings do not parse into a TaxInfo, the fragment keeps its current values, and
        // the rates still load.
        if (tax != null) {
            this.owner.applyTax = tax.apply;
            this.owner.taxLabel = tax.label;
            this.owner.defaultRateId = tax.defaultRate;
            this.owner.inclusive = tax.inclusive;
            this.owner.monthDayRange = tax.startMonth;
            if (!TextUtils.isEmpty(this.owner.monthDayRange)) {
                // stored as "month-day"
                this.owner.selectedMonth = Integer.parseInt(this.owner.monthDayRange.split("-")[0]);
                // For "4-15" this gives month 4 and day 15, and pendingDay starts at 15 for the
                // day wheel.
                this.owner.selectedDay = Integer.parseInt(this.owner.monthDayRange.split("-")[1]);
                this.owner.pendingDay = this.owner.selectedDay;
            }
        }

        ArrayList taxRates = this.owner.taxDb.getTaxRates(MyApplication.userId);
        // rates is cleared and refilled with a shallow copy, so the fragment keeps the same list
        // object.
        this.owner.rates.clear();
        this.owner.rates.addAll((ArrayList)taxRates.clone());
        this.owner.refreshHandler.sendEmptyMessage(0);
    }
}
