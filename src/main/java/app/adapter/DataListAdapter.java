/*
 * Binds a list of InvoiceRecord history entries to rows of the data_list_child layout. The caller
 * fills the public items list directly, and getCount, getItem and getView all read it by position,
 * so it must be filled before the list is shown. getView reuses row views through a holder kept in
 * each view's tag. It picks an icon from the record's type code, shows a signed payment amount for
 * two of the types, and prints the creation time as an English date.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import model.InvoiceRecord;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class DataListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Exposed for callers to fill; getView indexes it by position, so a position at or beyond its
     * size throws IndexOutOfBoundsException.
     */
    public ArrayList<InvoiceRecord> items;

    public DataListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DataViewHolder holder;

        View view = convertView;
        // A null convertView means there is no recycled row to reuse. The layout is inflated once
        // and its child views are looked up and cached in a holder, so later binds of a recycled
        // view skip the findViewById calls.
        if (view == null) {
            // Inflated with a null parent, so the layout_ params on the XML root are not resolved
            // against the list.
            view = inflater.inflate(R.layout.data_list_child, null);

            holder = new DataViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title_tv);
            holder.timeView = (TextView) view.findViewById(R.id.time_tv);
            holder.paymentView = (TextView) view.findViewById(R.id.payment_tv);
            holder.iconView = (ImageView) view.findViewById(R.id.iv);

            view.setTag(holder);
        } else {
            holder = (DataViewHolder) view.getTag();
        }

        InvoiceRecord invoiceRecord = items.get(position);

        String title = invoiceRecord.title;
        long time = invoiceRecord.createAt;
        int type = invoiceRecord.type;
        double paid = invoiceRecord.payAmount;

        // Rounds half up to two places. new BigDecimal(double) takes the exact binary value, so
        // 2.5 gives 2.50 but 1.005, stored just below, gives 1.00.
        String paidStr = new BigDecimal(paid).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();

        holder.titleView.setText(title);
        // Cleared on every bind because a recycled view may come from a payment row; only types 3
        // and 4 set it again below.
        holder.paymentView.setText("");

        // Each type code from 0 to 16 selects one icon. Types 3 and 4 also show the amount, with
        // type 4 prefixed by a minus sign: a symbol of $ and 12.5 give "-$12.50".
        switch (type) {
            case 0:
                holder.iconView.setImageResource(R.mipmap.icon_invoice_history_create_invoice);
                break;
            case 1:
                holder.iconView.setImageResource(R.mipmap.icon_history_create_estimate);
                break;
            case 2:
                holder.iconView.setImageResource(R.mipmap.icon_edit);
                break;
            case 3:
                holder.iconView.setImageResource(R.mipmap.icon_history_pay_date);
                holder.paymentView.setText(MyApplication.currencySymbol + paidStr);
                break;
            case 4:
                holder.iconView.setImageResource(R.mipmap.icon_history_delete_payment);
                holder.paymentView.setText("-" + MyApplication.currencySymbol + paidStr);
                break;
            case 5:
                holder.iconView.setImageResource(R.mipmap.icon_history_email);
                break;
            case 6:
                holder.iconView.setImageResource(R.mipmap.icon_history_message);
                break;
            case 7:
                holder.iconView.setImageResource(R.mipmap.icon_history_share);
                break;
            case 8:
                holder.iconView.setImageResource(R.mipmap.icon_history_sent);
                break;
            case 9:
                holder.iconView.setImageResource(R.mipmap.icon_history_unsent);
                break;
            case 10:
                holder.iconView.setImageResource(R.mipmap.icon_history_coverted_from_estimate);
                break;
            case 11:
                holder.iconView.setImageResource(R.mipmap.icon_history_estimate_deleted);
                break;
            case 12:
                holder.iconView.setImageResource(R.mipmap.icon_history_coverted_to_invoice);
                break;
            case 13:
                holder.iconView.setImageResource(R.mipmap.icon_history_invoice_deleted);
                break;
            case 14:
                holder.iconView.setImageResource(R.mipmap.icon_history_pending);
                break;
            case 15:
                holder.iconView.setImageResource(R.mipmap.icon_estimate_history_approved);
                break;
            case 16:
                holder.iconView.setImageResource(R.mipmap.icon_estimate_history_declined);
                break;
        }

        // A local formatter serves each call. The English locale keeps month names in English
        // whatever the device language. createAt is read as epoch milliseconds and shown in the
        // default time zone with a 24-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss", Locale.ENGLISH);
        holder.timeView.setText(simpleDateFormat.format(new Date(time)));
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
        // The position doubles as the id, so an entry's id changes when rows before it are added
        // or removed.
        return position;
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter; one is stored as the row
     * view's tag when the row is first inflated.
     */
    public final class DataViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView paymentView;
        public ImageView iconView;
    }
}
