/*
 * Shows invoices in a list that mixes section title rows with invoice rows, all taken from
 * InvoiceListItem objects copied in by setRows. Each item's itemType picks one of two layouts, and
 * Android's view-type recycling keeps each layout's holder matched to its kind. For invoice rows
 * getView builds a numbered title, shows the date with or without the year depending on whether it
 * falls in the current year, and formats the total with the app's currency symbol. It also colors
 * the sent and payment status badges. Two Roboto typefaces are loaded from assets once at
 * construction and applied on every bind.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.model.InvoiceListItem;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public final class InvoiceListAdapter extends BaseAdapter {
    /**
     * Title rows and invoice rows together, in display order.
     */
    public ArrayList<InvoiceListItem> rows;
    public Context context;
    public LayoutInflater inflater;
    public Typeface mediumTypeface;
    public Typeface regularTypeface;

    public InvoiceListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.rows = new ArrayList<>();
        this.context = context;
        this.regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-REGULAR.TTF");
        this.mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
    }

    /**
     * Replaces the adapter's rows with the given list's items; the caller must notify the view
     * afterward.
     */
    public final void setRows(final ArrayList<InvoiceListItem> list) {
        rows.clear();
        rows.addAll(list);
    }

    @Override
    public final int getItemViewType(int position) {
        InvoiceListItem item = rows.get(position);
        // The item's type is returned as is, so it must be 0 or 1 to stay within the two view
        // types declared below; 0 marks a title row.
        return item.itemType;
    }

    @Override
    public final int getViewTypeCount() {
        // One type for title rows and one for invoice rows. A recycled view therefore always comes
        // from a row of the same type, and its holder has the fields that branch needs.
        return 2;
    }

    @Override
    public final int getCount() {
        return rows.size();
    }

    @Override
    public final Object getItem(int i) {
        return rows.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        InvoiceViewHolder holder = null;
        InvoiceListItem item = rows.get(position);
        int itemType = item.itemType;
        if (convertView == null) {
            holder = new InvoiceViewHolder();
            // view type 0 is a section title row
            if (itemType == 0) {
                convertView = inflater.inflate(R.layout.list_title_child, null);
                // Title rows fill only titleText; the other holder fields stay null and are never
                // read for this type.
                holder.titleText = (TextView) convertView.findViewById(R.id.title_tv);
            } else {
                convertView = inflater.inflate(R.layout.invoice_list_child, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.title_tv);
                holder.timeText = (TextView) convertView.findViewById(R.id.time_tv);
                holder.paidText = (TextView) convertView.findViewById(R.id.paid_tv);
                holder.sentStatusText = (TextView) convertView.findViewById(R.id.sent_status_tv);
                holder.paidStatusText = (TextView) convertView.findViewById(R.id.paid_status_tv);
                holder.linkInvoiceText = (TextView) convertView.findViewById(R.id.link_invoice_tv);
                holder.linkLayout = (LinearLayout) convertView.findViewById(R.id.link_ll);
            }
            convertView.setTag(holder);
        } else {
            holder = (InvoiceViewHolder) convertView.getTag();
        }
        if (itemType == 0) {
            holder.titleText.setText(item.header);
        } else {
            // Typefaces are reapplied on every bind, not only when the row is created.
            holder.paidText.setTypeface(regularTypeface);
            holder.paidStatusText.setTypeface(mediumTypeface);
            holder.sentStatusText.setTypeface(mediumTypeface);
            holder.titleText.setTypeface(regularTypeface);
            int preference = item.number;
            String name = item.clientName;
            long date = item.date;
            double total = item.totalAmount;
            int hasSent = item.hasSent;
            int paidStatus = item.status;
            String prefix = item.prefix;
            String title;
            // With prefix INV, number 12 and client name Client the title is #INV12:Client; with
            // an empty prefix it is #12:Client.
            if (!TextUtils.isEmpty(prefix)) {
                title = "#" + prefix + preference + ":" + name;
            } else {
                title = "#" + preference + ":" + name;
            }
            holder.titleText.setText(title);
            // The current year is read before the same Calendar is moved to the invoice date, so
            // the two years can be compared. An invoice from this year shows only month and day;
            // one from any other year shows the full date.
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            now.setTimeInMillis(date);
            int dateYear = now.get(Calendar.YEAR);
            String time;
            if (nowYear == dateYear) {
                time = AppUtils.formatMonthDay(date);
            } else {
                time = AppUtils.formatMediumDateAlt(date);
            }
            holder.timeText.setText(time);
            // new BigDecimal takes the exact binary value of the double before rounding half up to
            // two places, so a total of 2.675 shows as 2.67 here.
            BigDecimal bigDecimal = new BigDecimal(total);
            String amount = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toEngineeringString();
            CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amount, holder.paidText);
            // Any nonzero hasSent counts as sent.
            if (hasSent == 0) {
                CommonUtils.setTextFromResource(context, R.string.unsent, holder.sentStatusText);
                holder.sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
            } else {
                CommonUtils.setTextFromResource(context, R.string.sent, holder.sentStatusText);
                holder.sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
            }
            // Status 0 is pending and 1 is approved; every other value, negatives included, is
            // shown as declined.
            if (paidStatus == 0) {
                CommonUtils.setTextFromResource(context, R.string.pending, holder.paidStatusText);
                holder.paidStatusText.setBackgroundResource(R.drawable.status_pending_bt);
                CommonUtils.setTextColorFromResource(context, R.color.theme_blue, holder.paidStatusText);
            } else if (paidStatus == 1) {
                CommonUtils.setTextFromResource(context, R.string.approve, holder.paidStatusText);
                holder.paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
                CommonUtils.setTextColorFromResource(context, R.color.dark_green, holder.paidStatusText);
            } else {
                CommonUtils.setTextFromResource(context, R.string.decline, holder.paidStatusText);
                holder.paidStatusText.setBackgroundResource(R.drawable.status_declined_bt);
                CommonUtils.setTextColorFromResource(context, R.color.item_red, holder.paidStatusText);
            }
            // The link line appears only when a linked id is present and shows the linked number,
            // for example Invoice #5. Otherwise the layout is hidden, so a recycled row loses any
            // earlier link.
            if (!TextUtils.isEmpty(item.linkedId)) {
                int linkId = item.linkedNumber;
                holder.linkLayout.setVisibility(View.VISIBLE);
                holder.linkInvoiceText.setText(context.getResources().getString(R.string.invoice) + " #" + linkId);
            } else {
                holder.linkLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public final class InvoiceViewHolder {
        public TextView titleText;
        public TextView timeText;
        public TextView paidText;
        public TextView paidStatusText;
        public TextView sentStatusText;
        public TextView linkInvoiceText;
        public LinearLayout linkLayout;
    }
}
