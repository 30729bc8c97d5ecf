/*
 * Lists per-rate tax totals, one row per map holding a "rate" and a "tax_amount". Each row's title
 * comes from the tax_of string, and the amount is shown after currencyCode.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import app.invoice.draw.CommonUtils;

public final class SumTaxAdapter extends BaseAdapter {

  public ArrayList<Map<String,Double>> items;
  public Context context;
  /**
   * Not set by the constructor; the owner assigns it before rows are drawn.
   */
  public String currencyCode;

  public SumTaxAdapter(Context context) {
    this.context = context;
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
  public final View getView(int position, View convertView, ViewGroup parent) {

    SumTaxViewHolder holder;

    if (convertView == null) {
      holder = new SumTaxViewHolder();

      convertView = LayoutInflater.from(context).inflate(R.layout.sum_tax_list_child, null);

      holder.titleView = (TextView) convertView.findViewById(R.id.title_tv);
      holder.amountView = (TextView) convertView.findViewById(R.id.amount_tv);
      convertView.setTag(holder);

    } else {
      holder = (SumTaxViewHolder) convertView.getTag();
    }

    Map<String,Double> taxMap = items.get(position);
    // Both keys must be present, because unboxing a missing value throws NullPointerException.
    double rate = taxMap.get("rate");
    // The rate_x placeholder is replaced by the rate as a double string, so 5 becomes "5.0".
    String titleString = context.getResources().getString(R.string.tax_of).replace("rate_x", rate + "");
    holder.titleView.setText(titleString);
    double amount = taxMap.get("tax_amount");
    // valueOf goes through the decimal string of the double, so 1.005 rounds half-up to "1.01".
    String amountString = BigDecimal.valueOf(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
    CommonUtils.appendAndSetText(new StringBuilder(),currencyCode, amountString,holder.amountView);
    return convertView;
  }

  /**
   * Copies the maps into the adapter's list; observers are not notified here.
   */
  public final void setItems(ArrayList<Map<String,Double>> taxMapList) {

    items.clear();
    items.addAll(taxMapList);
  }

  public final class SumTaxViewHolder {
    public TextView titleView;
    public TextView amountView;
  }
}
