/*
 * Shows invoices in a report list, each given as a map from field name to value. getView reads the
 * prefix, number, client name, dates, sent flag, total and balance from the map. It then builds
 * the title, a date line saying how many days remain until the due date or have passed since it,
 * and badges for sent and payment status. The today and cutoff fields hold the current moment and
 * a time taken from the start of the current day. The constructor sets both and setItems refreshes
 * them, so day counts are measured from when the list was last loaded.
 */
package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public final class ReportInvoiceAdapter extends BaseAdapter {
    public ArrayList<Map<String, Object>> items;
    public LayoutInflater inflater;
    public Context context;
    /**
     * A single span instance that colors the due or overdue part of the date line red.
     */
    public ForegroundColorSpan overdueSpan;
    /**
     * The most recent spannable date line, rebuilt on each overdue bind.
     */
    public SpannableString dueText;
    /**
     * today is the moment of the last load and is compared with reminder dates; cutoff is taken
     * from the same day and is the base for counting days to the due date.
     */
    public long today, cutoff;

    public ReportInvoiceAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.overdueSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
        Calendar calendar = Calendar.getInstance();
        today = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Hour and minute are zeroed here, and second and millisecond are passed as 0 to
        // CommonUtils.setCalendarTime, whose result becomes cutoff.
        cutoff = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
    }

    /**
     * Besides copying the maps in, this recomputes today and cutoff, so a list reloaded after
     * midnight counts days from the new day.
     */
    public final void setItems(final ArrayList<Map<String, Object>> list) {
        this.items.clear();
        this.items.addAll(list);
        Calendar calendar = Calendar.getInstance();
        today = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        cutoff = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ReportInvoiceViewHolder holder = null;
        if (convertView == null) {
            holder = new ReportInvoiceViewHolder();
            convertView = inflater.inflate(R.layout.report_invoice_list_child, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.title_tv);
            holder.paidText = (TextView) convertView.findViewById(R.id.paid_tv);
            holder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
            LinearLayout statusParent = (LinearLayout) convertView.findViewById(R.id.status_parent);
            holder.paidStatusText = (TextView) convertView.findViewById(R.id.paid_status_tv);
            holder.sentStatusText = (TextView) convertView.findViewById(R.id.sent_status_tv);
            holder.remindIcon = (ImageView) convertView.findViewById(R.id.remind_iv);
            convertView.setTag(holder);
        } else {
            holder = (ReportInvoiceViewHolder) convertView.getTag();
        }
        Map<String, Object> map = items.get(position);
        String prefix = CommonUtils.appendMapValue(map, "prefix", new StringBuilder(), "");
        String preference = CommonUtils.appendMapValue(map, "invoiceNumber", new StringBuilder(), "");
        // A missing client name shows as the text null, since concatenation turns a null value
        // into that string.
        String name = "" + map.get("clientName");
        try {
            // String concatenation turns a missing value into "null", which fails to parse. The
            // exception is caught, and the icon is hidden.
            long remindDate = Long.parseLong("" + map.get("remindDate"));
            // The reminder icon shows only for a reminder still in the future relative to today.
            if (remindDate > today) {
                holder.remindIcon.setVisibility(View.VISIBLE);
            } else {
                holder.remindIcon.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            holder.remindIcon.setVisibility(View.GONE);
            e.printStackTrace();
        }
        long invoiceDate = CommonUtils.parseMapLong(map, "invoiceDate", new StringBuilder(), "");
        long dueDate = CommonUtils.parseMapLong(map, "dueDate", new StringBuilder(), "");
        int hasSent = CommonUtils.parseMapInt(map, "hasSent", new StringBuilder(), "");
        double total = CommonUtils.parseMapDouble(map, "total", new StringBuilder(), "");
        double balance = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
        // Rounded half up to two places from the exact binary value of the double, as in
        // InvoiceListAdapter.
        BigDecimal bigDecimal = new BigDecimal(total);
        String amount = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toEngineeringString();
        // A prefix stored as the text null is treated as missing. With prefix INV and number 7 the
        // title reads #INV7: Client, and without a prefix it reads #7: Client.
        if (!TextUtils.isEmpty(prefix) && !"null".equals(prefix)) {
            holder.titleText.setText(StringAndPrefsUtils.concat("#", prefix, preference, ": ", name));
        } else {
            holder.titleText.setText("#" + preference + ": " + name);
        }
        // whole days from the start of today until the due date, rounded down
        int dueDays = (int) Math.floor((dueDate - cutoff) / (double) 86400000L);
        // Only invoices with money still owed get a due phrase; the rest show the invoice date
        // alone.
        if (balance > 0) {
            // For example, a due date 36 hours after cutoff gives 1.5, floored to 1, and shows as
            // due tomorrow. One 12 hours before cutoff gives -0.5, floored to -1, and shows as
            // overdue by one day.
            if (dueDays > 1) {
                // The due_in_days string has xxx replaced by the count, so 5 days puts 5 where xxx
                // was.
                String dateStr = AppUtils.formatMediumDateAlt(invoiceDate) + ". " + context.getResources().getString(R.string.due_in_days).replace("xxx", dueDays + "");
                holder.dateText.setText(dateStr);
            } else if (dueDays == 1) {
                String dateStr = AppUtils.formatMediumDateAlt(invoiceDate) + ". " + context.getResources().getString(R.string.due_tomorrow);
                holder.dateText.setText(dateStr);
            } else if (dueDays == 0) {
                String dateStr = AppUtils.formatMediumDateAlt(invoiceDate) + ". " + context.getResources().getString(R.string.due_today);
                holder.dateText.setText(dateStr);
            } else if (dueDays == -1) {
                String dateStr = AppUtils.formatMediumDateAlt(invoiceDate) + ". " + context.getResources().getString(R.string.overdue_1_days);
                dueText = new SpannableString(dateStr);
                // The span runs from just after the first period to the end. The invoice date
                // keeps its normal color and the overdue phrase turns red.
                dueText.setSpan(overdueSpan, dateStr.indexOf(".") + 1, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.dateText.setText(dueText);
            } else {
                // dueDays is negative here and is negated to show a positive count, for example -3
                // as 3.
                String dateStr = AppUtils.formatMediumDateAlt(invoiceDate) + ". " + context.getResources().getString(R.string.overdue_days).replace("xxx", -dueDays + "");
                dueText = new SpannableString(dateStr);
                dueText.setSpan(overdueSpan, dateStr.indexOf(".") + 1, dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.dateText.setText(dueText);
            }
        } else {
            String dateStr = AppUtils.formatMediumDateAlt(invoiceDate);
            holder.dateText.setText(dateStr);
        }
        CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amount, holder.paidText);
        // Any nonzero hasSent counts as sent.
        if (hasSent == 0) {
            CommonUtils.setTextFromResource(context, R.string.unsent, holder.sentStatusText);
            holder.sentStatusText.setBackgroundResource(R.drawable.status_unsent_bt);
        } else {
            CommonUtils.setTextFromResource(context, R.string.sent, holder.sentStatusText);
            holder.sentStatusText.setBackgroundResource(R.drawable.status_sent_bt);
        }
        // The payment badge comes from balance against total: nothing owed is paid, an amount owed
        // below the total is partial, and a balance equal to the total is unpaid. For a total of
        // 100, a balance of 40 is partial and 100 is unpaid.
        if (balance <= 0) {
            CommonUtils.setTextFromResource(context, R.string.paid, holder.paidStatusText);
            holder.paidStatusText.setBackgroundResource(R.drawable.status_paid_bt);
            CommonUtils.setTextColorFromResource(context, R.color.dark_green, holder.paidStatusText);
        } else if (balance < total) {
            CommonUtils.setTextFromResource(context, R.string.partial, holder.paidStatusText);
            holder.paidStatusText.setBackgroundResource(R.drawable.status_partial_bt);
            CommonUtils.setTextColorFromResource(context, R.color.text_orange, holder.paidStatusText);
        } else if (balance == total) {
            CommonUtils.setTextFromResource(context, R.string.unpaid, holder.paidStatusText);
            holder.paidStatusText.setBackgroundResource(R.drawable.status_unpaid_bt);
            CommonUtils.setTextColorFromResource(context, R.color.dark_green, holder.paidStatusText);
        }
        return convertView;
    }

    public final class ReportInvoiceViewHolder {
        public ImageView remindIcon;
        public TextView titleText;
        public TextView paidText;
        public TextView paidStatusText;
        public TextView sentStatusText;
        public TextView dateText;
    }
}
