package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import model.TaxRecord;

import java.util.ArrayList;

/**
 * Lists tax rates. The type label is shown only on the row whose id matches selectedName.
 */
public final class RateListAdapter extends BaseAdapter 
{
	public ArrayList<TaxRecord> rates;
	public LayoutInflater inflater;

	public String selectedName;

	public final class RateViewHolder{
		
		public TextView titleText;
		public TextView typeText;
		public TextView rateText;
	}

	public RateListAdapter(Context context) {

		rates = new ArrayList<TaxRecord>(); 
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Copies the entries into the adapter's own list and does not notify the view.
	 */
	public final void setRates(ArrayList<TaxRecord> list) {
		rates.clear();
		rates.addAll(list);
	}

	@Override
	public final int getCount() {
		return rates.size();
	}

	@Override
	public final Object getItem(int position) {
		return rates.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		RateViewHolder viewHolder = null;
		View view;

		if(convertView == null) {
			view = this.inflater.inflate(R.layout.rate_list_child, null);
			viewHolder = new RateViewHolder();
			viewHolder.titleText = (TextView)view.findViewById(R.id.title_tv);
			viewHolder.typeText = (TextView)view.findViewById(R.id.type_tv);
			viewHolder.rateText = (TextView)view.findViewById(R.id.rate_tv);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (RateViewHolder) view.getTag();
		}

		TaxRecord record = rates.get(position);

		// An empty or null selectedName (the default rate's id) marks no row. INVISIBLE keeps the
		// label's space so rows keep the same layout. Each record id must be non-null.
		if(!TextUtils.isEmpty(selectedName) && record.id.equals(selectedName))
			viewHolder.typeText.setVisibility(View.VISIBLE);
		else
			viewHolder.typeText.setVisibility(View.INVISIBLE);

		String title = record.name;
		double rate = record.rate;

		viewHolder.titleText.setText(title);
		// The rate is shown as a percentage, so 7.5 is formatted and followed by "%".
		viewHolder.rateText.setText(AppUtils.formatDecimal(rate) + "%");

		return view;
	}
}
