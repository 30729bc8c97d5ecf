/*
 * Shows a list of payment records held as string-keyed maps, each rendered as a formatted pay
 * date, an optional remark and a currency-prefixed amount. setItems replaces the backing list.
 * getView reads the "pay_date", "remark" and "amount" keys from each map and reuses recycled rows
 * through a tag holder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public final class PaymentHistoryAdapter extends BaseAdapter
{
	public ArrayList<Map<String, Object>> items;
	public LayoutInflater inflater;
	
	/**
	 * Prefix for each amount; it stays "$" until a caller assigns another symbol.
	 */
	public String currency = "$";
	
	public PaymentHistoryAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		items = new ArrayList<Map<String, Object>>();
	}
	
	public final void setItems(ArrayList<Map<String, Object>> data)
	{
		items.clear();
		items.addAll(data);
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		PaymentHistoryHolder holder;
		if (convertView == null) {		
			convertView = inflater.inflate(R.layout.payment_history_list_child, null);
			holder = new PaymentHistoryHolder();
			holder.date = ((TextView) convertView.findViewById(R.id.date_tv));
			holder.remark = ((TextView) convertView.findViewById(R.id.remark_tv));
			holder.payment = ((TextView) convertView.findViewById(R.id.payment_tv));			
			
			convertView.setTag(holder);		
		}
		else {
			holder = (PaymentHistoryHolder) convertView.getTag();
		}
		
		Map<String, Object> item = items.get(position);
		long paid_date = CommonUtils.parseMapLong(item, "pay_date", new StringBuilder(), "");
		
		// The remark line is hidden when the key is missing or holds only whitespace, and shown
		// again on reuse when text is present.
		if(item.get("remark") != null && item.get("remark").toString().trim().length() > 0) {
			String text = CommonUtils.appendMapValue(item, "remark", new StringBuilder(), "");
			holder.remark.setVisibility(View.VISIBLE);
			holder.remark.setText(text);
		} else {
			holder.remark.setVisibility(View.GONE);
		}				
		
		holder.date.setText(AppUtils.formatMediumDateAlt(paid_date));
		String amount = CommonUtils.appendMapValue(item, "amount", new StringBuilder(), "");		
		// The amount text must parse as a decimal number, or the BigDecimal constructor throws
		// NumberFormatException; "12.345" rounds half-up to "12.35".
		amount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();		
		
		CommonUtils.appendAndSetText(new StringBuilder(), currency, amount, holder.payment);
		
		return convertView;
	}
	
	public final class PaymentHistoryHolder
	{		
		public TextView date;
		public TextView remark;
		public TextView payment;
	}

	@Override
	public final int getCount() { return items.size(); }

	@Override
	public final Object getItem(int arg0) { return items.get(arg0); }

	@Override
	public final long getItemId(int arg0) { return arg0; }
}
