/*
 * Shows selectable tax rates as rows with a check box, a name and a percentage. The row at
 * selectedPosition is checked, and a tap on any row reports its position to listener. The adapter
 * does not change selectedPosition on a tap, so the owner updates it and refreshes the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;

import model.TaxRecord;

public final class TaxListAdapter extends BaseAdapter {
  public LayoutInflater inflater;
  public ArrayList<TaxRecord> items;
  /**
   * -1, the starting value, checks no row.
   */
  public int selectedPosition;
  /**
   * Must be set before any row is tapped, because the click handler calls it directly.
   */
  public TaxSelectListener listener;

  public TaxListAdapter(Context context) {
    selectedPosition = -1;
    inflater = LayoutInflater.from(context);
    items = new ArrayList<>();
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

  @Override
  public final View getView(final int position, View convertView, ViewGroup parent) {

    final TaxViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.tax_list_child, null);
      holder = new TaxViewHolder();
      holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.parent_rl);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.tax_cb);
      holder.titleView = (TextView) convertView.findViewById(R.id.title_tv);
      holder.taxView = (TextView) convertView.findViewById(R.id.tax_tv);
      convertView.setTag(holder);

    } else {
      holder = (TaxViewHolder) convertView.getTag();
    }

    // Both branches are needed because recycled views keep the previous row's checked state.
    if (position == selectedPosition) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }

    TaxRecord item = items.get(position);
    String keyName = item.name;
    double rate = item.rate;
    holder.titleView.setText(keyName);
    // The rate prints as a double, so 8 shows as "8.0%".
    holder.taxView.setText(rate+"%");

    // A new handler is set on every bind, so a recycled row reports its current position.
    holder.rowLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onSelect(position);
      }
    });

    return convertView;
  }

  public final void setItems(ArrayList<TaxRecord> items) {
    this.items.clear();
    this.items.addAll(items);
  }

  public final class TaxViewHolder {
    public RelativeLayout rowLayout;
    public CheckBox checkBox;
    public TextView titleView;
    public TextView taxView;
  }

  public interface TaxSelectListener {
    void onSelect(int pos);
  }
}
