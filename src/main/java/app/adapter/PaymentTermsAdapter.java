/*
 * Lists payment-term choices from an array of day counts and marks one selected row with a check
 * icon and darker text. Position 0 always shows the same-day label, and every other position shows
 * its day count followed by the days label. selectedIndex decides which row is highlighted.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;

import com.elnovel.invoicepro.a.R;

public final class PaymentTermsAdapter extends BaseAdapter
{	
	public int termDays[];
	/**
	 * -1 matches no position, so no row is checked until a caller sets an index.
	 */
	public int selectedIndex = -1;
	
	public Context context;
	public LayoutInflater inflater;
	
	public PaymentTermsAdapter(Context context, int _terms[])
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		termDays = _terms;	
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		PaymentTermsHolder holder;
		if (convertView == null) {		
			convertView = inflater.inflate(R.layout.payment_terms_list_child, null);
			holder = new PaymentTermsHolder();			
			holder.title = ((TextView) convertView.findViewById(R.id.title_tv));
			holder.check = ((ImageView) convertView.findViewById(R.id.check_iv));			
			convertView.setTag(holder);		
		}
		else {
			holder = (PaymentTermsHolder) convertView.getTag();
		}		
		
		String title = "";
		// Position 0 does not read termDays[0] and uses the same-day label instead; an entry of 30
		// at position 2 reads "30" followed by the days string.
		if(position == 0) {
			title = context.getResources().getString(R.string.same_day);
		}		
		else {
			int term = termDays[position];
			title = term + " " + context.getResources().getString(R.string.days);
		}		
		holder.title.setText(title);
		
		if(position == selectedIndex)
		{
			holder.check.setVisibility(View.VISIBLE);
			CommonUtils.setTextColorFromResource(context, R.color.text_color, holder.title);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the check's space, so titles stay aligned across
			// rows.
			holder.check.setVisibility(View.INVISIBLE);
			CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.title);
		}

		return convertView;
	}
	
	public final class PaymentTermsHolder
	{
		public TextView title;
		public ImageView check;				
	}

	@Override
	public final int getCount() { return termDays.length; }

	@Override
	public final Object getItem(int position) { return termDays[position]; }

	@Override
	public final long getItemId(int position) { return position; }
}
