/*
 * Builds rows for an estimate history list from the estimate_histroy_list_child layout, using
 * tag-based recycling. A holder is attached to each freshly inflated row and read back when
 * Android hands that row in again.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

public final class EstimateHistoryAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    public EstimateHistoryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        throw null;
    }

    @Override
    public final Object getItem(int i) {
        throw null;
    }

    @Override
    public final long getItemId(int i) {
        // Item ids are the row positions themselves.
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        EstimateHistoryViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered. Otherwise the holder stored
            // in the recycled view's tag is reused.
            convertView = inflater.inflate(R.layout.estimate_histroy_list_child, null);
            holder = new EstimateHistoryViewHolder();
            TextView titleText = (TextView) convertView.findViewById(R.id.title_tv);
            TextView dateText = (TextView) convertView.findViewById(R.id.date_tv);
            convertView.setTag(holder);
        } else {
            holder = (EstimateHistoryViewHolder) convertView.getTag();
        }
        return convertView;
    }

    public final class EstimateHistoryViewHolder {
    }
}
