/*
 * Shows a sectioned invoice list in which each entry is either a header (itemType 0) or an invoice
 * row showing due-date wording, total, sent status and paid status. Fonts, the red overdue span
 * and a clock snapshot (now, start of today, current year) are set up in the constructor and
 * renewed by replaceItems. getView measures each invoice against that snapshot, not the live
 * clock, so day counts stay as of the last load. Row reuse is split by type through
 * getItemViewType and getViewTypeCount.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import app.model.InvoiceListItem;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public final class InvoiceDueListAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<InvoiceListItem> items;
    /**
     * The same span object is attached to every overdue text built in getView.
     */
    public ForegroundColorSpan overdueColor;
    /**
     * Time of the last snapshot; a row's reminder icon shows only when its remind date is later
     * than this.
     */
    public long todayMillis;
    /**
     * Start of the snapshot day in the default time zone; the basis for counting days until an
     * invoice is due.
     */
    public long dayStartMillis;
    public int currentYear;
    public android.graphics.Typeface regularFont;
    public Typeface mediumFont;
    /**
     * Holds the overdue text most recently built; it is reassigned for each overdue row and only
     * used within that bind.
     */
    public SpannableString overdueText;

    public InvoiceDueListAdapter(Context context) {
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-REGULAR.TTF");
        mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        this.context = context;
        overdueColor = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
        Calendar calendar = Calendar.getInstance();
        // Now is captured before the same calendar is moved back to the start of the day.
        todayMillis = calendar.getTimeInMillis();

        // Hour and minute are zeroed here; the seconds and milliseconds fields and the resulting
        // millis come from CommonUtils.setCalendarTime.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        dayStartMillis = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        
        // Invoices dated in this year show their date without the year branch below.
        currentYear = calendar.get(Calendar.YEAR);
    }
    
    /**
     * Copies the entries, so later changes to the passed list do not show here, and renews the
     * clock snapshot so that due counts and reminder checks use the time of this load. It does not
     * notify observers itself.
     */
    public final void replaceItems(ArrayList<InvoiceListItem> list) {
        items.clear();
        items.addAll(list);

        Calendar calendar = Calendar.getInstance();
        todayMillis = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        dayStartMillis = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);

        currentYear = calendar.get(Calendar.YEAR);
    }

    @Override
    public final int getItemViewType(int position) {
        InvoiceListItem listItem = items.get(position);
        return listItem.itemType;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        InvoiceViewHolder holder;

        InvoiceListItem listItem = items.get(position);
        // The list hands back only views of the same view type, so a recycled view's tag holds the
        // fields this row's type uses.
        if (convertView == null) {
            holder = new InvoiceViewHolder();
            if (listItem.itemType == 0) {
                // Header rows fill only titleView; the other holder fields stay null and are never
                // touched for this type.
                view = inflater.inflate(R.layout.list_title_child, null);
                holder.titleView = view.findViewById(R.id.title_tv);
            } else {
                view = inflater.inflate(R.layout.invoice_list_child, null);
                holder = new InvoiceViewHolder();
                holder.titleView = view.findViewById(R.id.title_tv);
                holder.timeView = view.findViewById(R.id.time_tv);
                holder.paidView = view.findViewById(R.id.paid_tv);
                holder.paidStatusView = view.findViewById(R.id.paid_status_tv);
                holder.sentStatusView = view.findViewById(R.id.sent_status_tv);
                holder.remindIcon = view.findViewById(R.id.remind_iv);
            }

            view.setTag(holder);
        } else {
            holder = (InvoiceViewHolder) view.getTag();
        }

        if (listItem.itemType == 0) {
            holder.titleView.setText(listItem.header);
        } else {
            // Fonts are applied on every bind, not only when the row is inflated.
            holder.paidView.setTypeface(regularFont);
            holder.paidStatusView.setTypeface(mediumFont);
            holder.sentStatusView.setTypeface(mediumFont);

            int invoiceID = listItem.number;
            String clientName = listItem.clientName;
            long invoiceDate = listItem.date;
            long dueDate = listItem.dueDate;
            double balance = listItem.balanceAmount;
            double total = listItem.totalAmount;
            int isSent = listItem.hasSent;
            String invoicePrefix = listItem.prefix;
            long remindTime = listItem.remindDate;

            // A remind date of zero or one already passed at the snapshot hides the icon.
            if (remindTime > todayMillis) {
                holder.remindIcon.setVisibility(View.VISIBLE);
            } else {
                holder.remindIcon.setVisibility(View.GONE);
            }

            // Whole days from today's start to the due time, rounded down. For example, +36h
            // gives 1, -12h gives -1, and -36h gives -2.
            int dayLeft = (int) Math.floor((dueDate - dayStartMillis) / (double) (1000 * 60 * 60 * 24));

            // With an empty or null prefix, number 42 and client name Client give "#42: Client";
            // with prefix INV they give "#INV42: Client".
            String invoice = TextUtils.isEmpty(invoicePrefix) ? "#" + invoiceID + ": " + clientName : "#" + invoicePrefix + invoiceID + ": " + clientName;
            holder.titleView.setTypeface(regularFont);
            holder.titleView.setText(invoice);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(invoiceDate);
            String invoiceDateStr;
            // The invoice date is compared by year in the default time zone. Dates in the snapshot
            // year use AppUtils.formatMonthDay; all others use AppUtils.formatMediumDateAlt.
            if (calendar.get(Calendar.YEAR) == currentYear) {
                invoiceDateStr = AppUtils.formatMonthDay(invoiceDate);
            } else {
                invoiceDateStr = AppUtils.formatMediumDateAlt(invoiceDate);
            }

            // Due wording appears only while a balance remains. dayLeft 5 gives due_in_days with
            // xxx replaced by 5, 1 gives due_tomorrow, 0 gives due_today, -1 gives overdue_1_days,
            // and -3 gives overdue_days with xxx replaced by 3.
            if (balance > 0) {
                if (dayLeft > 1) {
                    String dueReminder = context.getResources().getString(R.string.due_in_days).replace("xxx", dayLeft + "");
                    String dueStr = new StringBuilder(invoiceDateStr).append(". ").append(dueReminder).toString();
                    holder.timeView.setText(dueStr);
                } else if (dayLeft == 1) {
                    String dueReminder = context.getResources().getString(R.string.due_tomorrow);
                    String dueStr = new StringBuilder(invoiceDateStr).append(". ").append(dueReminder).toString();
                    holder.timeView.setText(dueStr);
                } else if (dayLeft == 0) {
                    String dueReminder = context.getResources().getString(R.string.due_today);
                    String dueStr = new StringBuilder(invoiceDateStr).append(". ").append(dueReminder).toString();
                    holder.timeView.setText(dueStr);
                } else if (dayLeft == -1) {
                    String overdueReminder = context.getResources().getString(R.string.overdue_1_days);
                    String dueStr = new StringBuilder(invoiceDateStr).append(". ").append(overdueReminder).toString();
                    overdueText = new SpannableString(dueStr);
                    // Red runs from just after the first period in the text to its end, which
                    // normally covers everything after the date and its ". " separator.
                    overdueText.setSpan(overdueColor, dueStr.indexOf(".") + 1, dueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.timeView.setText(overdueText);
                } else {
                    String overdueReminder = context.getResources().getString(R.string.overdue_days).replace("xxx", (-dayLeft) + "");
                    String dueStr = new StringBuilder(invoiceDateStr).append(". ").append(overdueReminder).toString();
                    overdueText = new SpannableString(dueStr);
                    overdueText.setSpan(overdueColor, dueStr.indexOf(".") + 1, dueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.timeView.setText(overdueText);
                }
            } else {
                // When nothing is owed, the row shows only the date; setText with a plain String
                // replaces any red span left from a recycled overdue row.
                holder.timeView.setText(invoiceDateStr);
            }

            // The total is shown, not the remaining balance, rounded half up to two places and
            // prefixed with the app-wide currency symbol.
            String totalBalance = new BigDecimal(total).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
            holder.paidView.setText(MyApplication.currencySymbol + totalBalance);

            // A hasSent of 0 means unsent; any other value shows the sent label and background.
            if (isSent == 0) {
                CommonUtils.setTextFromResource(context, R.string.unsent, holder.sentStatusView);
                holder.sentStatusView.setBackgroundResource(R.drawable.status_unsent_bt);
            } else {
                CommonUtils.setTextFromResource(context, R.string.sent, holder.sentStatusView);
                holder.sentStatusView.setBackgroundResource(R.drawable.status_sent_bt);
            }

            // A balance of zero or less is paid, one below the total is partial, and one equal to
            // the total is unpaid. These compare doubles exactly.
            if (balance <= 0) {
                CommonUtils.setTextFromResource(context, R.string.paid, holder.paidStatusView);
                holder.paidStatusView.setBackgroundResource(R.drawable.status_paid_bt);
                CommonUtils.setTextColorFromResource(context, R.color.dark_green, holder.paidStatusView);
            } else if (balance < total) {
                CommonUtils.setTextFromResource(context, R.string.partial, holder.paidStatusView);
                holder.paidStatusView.setBackgroundResource(R.drawable.status_partial_bt);
                CommonUtils.setTextColorFromResource(context, R.color.text_orange, holder.paidStatusView);
            } else if (balance == total) {
                CommonUtils.setTextFromResource(context, R.string.unpaid, holder.paidStatusView);
                holder.paidStatusView.setBackgroundResource(R.drawable.status_unpaid_bt);
                CommonUtils.setTextColorFromResource(context, R.color.dark_green, holder.paidStatusView);
            }
        }
        return view;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views; header rows fill only titleView.
     */
    public final class InvoiceViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView paidView;
        public TextView paidStatusView;
        public TextView sentStatusView;
        public ImageView remindIcon;
    }
}
