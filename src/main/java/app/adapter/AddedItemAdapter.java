/*
 * Feeds a ListView with one row per invoice line stored as a Bundle. Each row shows a running
 * number, a name, a quantity-times-price summary with any discount, the line total after the
 * currency symbol, a description and a tax label. setItems replaces the list and sets taxMode,
 * which getView reads to choose the inclusive or exclusive tax wording. setItems does not notify
 * observers, so notifyDataSetChanged must follow it. Rows reuse recycled views through an
 * AddedItemViewHolder kept in each view's tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

public final class AddedItemAdapter extends BaseAdapter {

  public Context context;
  public ArrayList<Bundle> bundles;
  public LayoutInflater inflater;
  public String currencyCode;
  public Typeface typeface;
  /**
   * 0 selects the exclusive tax wording in getView and any other value selects the inclusive one;
   * it is set through setItems.
   */
  public int taxMode;

  public AddedItemAdapter(Context context) {

    taxMode = 0;

    this.context = context;
    bundles = new ArrayList<>();
    this.inflater = LayoutInflater.from(context);
    // Read once here, so a later change to MyApplication.currencySymbol reaches rows only if this
    // field is reassigned.
    currencyCode = MyApplication.currencySymbol;
    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-REGULAR.TTF");
  }

  @Override
  public final int getCount() {
    return bundles.size();
  }

  @Override
  public final Object getItem(int position) {
    return bundles.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    View convertView;
    AddedItemViewHolder holder;

    // A null view means there is no recycled row, so the layout is inflated and its views are
    // cached in a holder; otherwise the holder is read back from the tag set here.
    if (view == null) {
      convertView = inflater.inflate(R.layout.item_list_added_child, null);
      holder = new AddedItemViewHolder();

      holder.orderView = (TextView) convertView.findViewById(R.id.order_tv);
      holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
      holder.sumView = (TextView) convertView.findViewById(R.id.sum_tv);
      holder.amountView = (TextView) convertView.findViewById(R.id.amount_tv);
      TextView timeView = (TextView) convertView.findViewById(R.id.time_tv);
      holder.descriptionView = (TextView)convertView.findViewById(R.id.description_tv);
      holder.taxView = (TextView)convertView.findViewById(R.id.tax_tv);
      convertView.setTag(holder);

    } else {
      convertView = view;
      holder = (AddedItemViewHolder) view.getTag();
    }

    Bundle bundle = bundles.get(position);

    // Rows are numbered from 1, so position 0 shows "1".
    holder.orderView.setText(position + 1 + "");

    //amount, qty, tax
    int dataType = bundle.getInt("data_type");
    String itemName = bundle.getString("item_name");
    String itemCode;
    String description = bundle.getString("data_description");
    double unitPrice = bundle.getDouble("item_unit_price");
    String unitType = bundle.getString("item_unit_type");
    double itemQty = bundle.getDouble("item_quantity");
    double discountValue = bundle.getDouble("item_discount_value");
    int discountType = bundle.getInt("item_discount_style");
    int discountType1 = bundle.getInt("item_discount_currency_style");
    itemCode = bundle.getString("item_code");
    String taxId = bundle.getString("tax_id");
    String taxName = bundle.getString("tax_name");
    double taxs = bundle.getDouble("tax_rate");
    long dateFrom = bundle.getLong("data_date0");
    long dateTo = bundle.getLong("data_date1");
    int billable = bundle.getInt("data_starred");
    int categoryIcon = bundle.getInt("category_icon");
    String categoryId = bundle.getString("category_id");
    String categoryName = bundle.getString("category_name");
    double fullTax = bundle.getDouble("e_tax");
    int isAllDay = bundle.getInt("item_time_isAllDay");

    holder.nameView.setTypeface(typeface);
    holder.amountView.setTypeface(typeface);

    // dataType 0 adds a non-empty item code in parentheses, so "Pen" and "P01" give "Pen(P01)". 1
    // falls back to the vendor_name string when the name is empty. Any other value shows the range
    // from data_date0 to data_date1.
    if (dataType == 0) {
      if (!TextUtils.isEmpty(itemCode)) {
        itemName = itemName + "(" + itemCode + ")";
      }
      holder.nameView.setText(itemName);
    } else if (dataType == 1) {
      if (TextUtils.isEmpty(itemName)) {
        itemName = context.getResources().getString(R.string.vendor_name);
      }
      holder.nameView.setText(itemName);
    } else {
      String durationString = AppUtils.formatDateRange(dateFrom, dateTo, isAllDay);
      holder.nameView.setText(durationString);
    }

    double itemTotal = bundle.getDouble("total_amount",0);
    // new BigDecimal(double) takes the exact binary value, so halfway cases can round down: 1.005
    // is stored just below 1.005 and prints as "1.00".
    String unitPriceStr = new BigDecimal(unitPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
    String itemTotalStr = new BigDecimal(itemTotal).setScale(2,BigDecimal.ROUND_HALF_UP).toEngineeringString();

    double discountAmount = discountValue;
    // With currency style 0, discountValue is multiplied by unitPrice times quantity, passed with
    // 100 to CommonUtils.divideWithScale at scale 5, then rounded half-up to two places; any other
    // style shows discountValue as stored.
    if (discountType1 == 0) {
      BigDecimal disValue = CommonUtils.multiplyBy(discountValue, CommonUtils.multiplyBy(unitPrice, new BigDecimal(itemQty)));
      BigDecimal disv3 = CommonUtils.divideWithScale(100, disValue, 5, BigDecimal.ROUND_HALF_UP);
      discountAmount = disv3.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    // Quantity prints as a double, so 2 units at 10 with symbol "$" give "2.0*$10.00".
    String desString = itemQty +"*"+ currencyCode+unitPriceStr;

    // The discount part is added only for a positive value; style 0 joins it with "-" and any
    // other style with "+".
    if (discountValue > 0) {
      if (discountType == 0) {
        desString = CommonUtils.appendDouble(new StringBuilder(desString+"-"),currencyCode,discountAmount);
      }
      else {
        desString = CommonUtils.appendDouble(new StringBuilder(desString+"+"),currencyCode,discountAmount);
      }
    }
    CommonUtils.appendAndSetText(new StringBuilder(),currencyCode,itemTotalStr,holder.amountView);
    holder.sumView.setText("(" + desString + ")");
    if (!TextUtils.isEmpty(description)) {
      holder.descriptionView.setText(description);
    } else {
      CommonUtils.setTextFromResource(context,R.string.no_description,holder.descriptionView);
    }

    String taxString;
    // A positive rate passes the VAT label, the rate and "%, " with the excl or incl string and
    // ")" to CommonUtils.appendResourceString; a zero or negative rate shows no_tax.
    if (taxs > 0) {
      if (taxMode == 0) {
        taxString = CommonUtils.appendResourceString(context,R.string.excl,new StringBuilder().append(context.getResources().getString(R.string.vat)).append("(").append(taxs).append("%, "), ")");
      } else {
        taxString = CommonUtils.appendResourceString(context,R.string.incl,new StringBuilder().append(context.getResources().getString(R.string.vat)).append("(").append(taxs).append("%, "), ")");
      }
    } else {
      taxString = context.getResources().getString(R.string.no_tax);
    }
    holder.taxView.setText(taxString);
    return convertView;
  }

  /**
   * Copies the entries into the existing list, so adding or removing entries in bs later does not
   * change the adapter's rows.
   */
  public final void setItems(ArrayList<Bundle> bs, int mode) {

    taxMode = mode;

    bundles.clear();
    bundles.addAll(bs);
  }

  public final class AddedItemViewHolder {
    public TextView nameView;
    public TextView orderView;
    public TextView amountView;
    public TextView sumView;
    public TextView descriptionView;
    public TextView taxView;
  }
}
