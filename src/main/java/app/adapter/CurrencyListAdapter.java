/*
 * Shows the currency titles the caller passes in, each paired by index with an entry of the
 * currency_symbol string array, and marks the row whose title equals defaultCurrency. The row
 * count comes from titles alone, so the symbols array needs at least as many entries.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

public final class CurrencyListAdapter extends BaseAdapter 
{
	/**
	 * Compared to each title by exact string equality, so only a row with exactly this text shows
	 * the check icon.
	 */
	public String defaultCurrency = "US Dollar";
	
	public String [] symbols;
	public String [] titles;
	
	public LayoutInflater inflater;

	public final class CurrencyViewHolder{
		
		public TextView titleText;
		public TextView codeText;
		public ImageView checkIcon;
	}

	public CurrencyListAdapter(Context context, String [] titles) {

		inflater = LayoutInflater.from(context);
		this.titles = titles;
		symbols = context.getResources().getStringArray(R.array.currency_symbol);
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	@Override
	public final Object getItem(int position) {
		return titles[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		CurrencyViewHolder viewHolder = null;
		View view;

		if(convertView == null) {
			view = inflater.inflate(R.layout.currency_list_child, null);
			viewHolder = new CurrencyViewHolder();
			viewHolder.titleText = (TextView)view.findViewById(R.id.title_tv);
			viewHolder.codeText = (TextView)view.findViewById(R.id.currency_tv);
			viewHolder.checkIcon = (ImageView)view.findViewById(R.id.chose_iv);
		    view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (CurrencyViewHolder) view.getTag();
		}

		String title = titles[position];
		// The symbol is taken at the same index as the title. The two arrays stay in step only
		// while they share the same order.
		String symbol = symbols[position]; 

		viewHolder.titleText.setText(title);
		viewHolder.codeText.setText(symbol);

		if(title.equals(defaultCurrency))
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
		else 
			viewHolder.checkIcon.setVisibility(View.GONE);

		return view;
	}
}
