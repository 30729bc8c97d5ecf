/*
 * Lists reminder date choices. Position 0 is the custom row, which shows its label beside the
 * custom text. Positions 1 to 10 each get a date worked out backward from baseTimeMillis. Rows
 * earlier than minTimeMillis are shown gray and ignore taps. The selectedIndex row shows a check
 * and blue text. Each tap reads the position, the clickable flag and the time from tags on the
 * date text and reports them through listener; position 0 reports time 0.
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

import app.invoice.draw.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderDateAdapter extends BaseAdapter 
{
	public ArrayList<String> labels;
	public LayoutInflater inflater;

	public Context context;
	
	public interface OnDateSelectListener {
 		 
 		/**
 		 * type is the row position; timeInMillis is the computed date, or 0 for the custom row.
 		 */
 		void onDateSelected(int type, long timeInMillis);
    }
	
	public OnDateSelectListener listener;
	public int selectedIndex;
	
	public final class DateViewHolder{
		
		public TextView dateText;
		public TextView customDateText;
		public ImageView checkIcon;
		
	}
	
	/**
	 * The point the preset rows step back from. It stays 0 until the caller sets it.
	 */
	public long baseTimeMillis = 0;
	/**
	 * Fixed once, when the adapter is made, from a calendar whose hour, minute, second and
	 * millisecond fields are passed as 0.
	 */
	public long minTimeMillis;

	public ReminderDateAdapter(Context context) {
		this.context = context;

		labels = new ArrayList<String>(); 
		this.inflater = LayoutInflater.from(context);
		
		Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, 
				Calendar.MINUTE, 0);
		
		minTimeMillis = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, 
				Calendar.MILLISECOND, 0);
	}

	public final void setLabels(ArrayList<String> list) {
		labels.clear();
		labels.addAll(list);
	}

	@Override
	public final int getCount() {
		return labels.size();
	}

	@Override
	public final Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		DateViewHolder viewHolder = null;
		View view;

		if(convertView == null) {
			
			viewHolder = new DateViewHolder();
			view = inflater.inflate(R.layout.list_remind_date, null);
			viewHolder.checkIcon = (ImageView)view.findViewById(R.id.check_iv);
			viewHolder.dateText = (TextView)view.findViewById(R.id.date_tv);
			viewHolder.customDateText = (TextView)view.findViewById(R.id.custom_date);

			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (DateViewHolder)view.getTag();
		} 

		if(position > 0) {
			String dateLabel = labels.get(position);
			viewHolder.dateText.setText(dateLabel);
			viewHolder.customDateText.setVisibility(View.GONE);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(baseTimeMillis);
			
			// Positions 1 to 8 step back 0 to 7 days, 9 steps back 14 days, 10 steps back one
			// month, and any later position keeps baseTimeMillis. For example, position 3 is two
			// days before the base time.
			if(position <= 8) {
				calendar.add(Calendar.DAY_OF_MONTH, -(position - 1));
			} else if(position == 9) {
				calendar.add(Calendar.DAY_OF_MONTH, -14);
			} else if(position == 10) {
				calendar.add(Calendar.MONTH, -1);
			}
			
			long timeInMillis = calendar.getTimeInMillis();
			// Keyed setTag needs resource ids, so string resource ids serve as keys for the time,
			// clickable flag and position.
			viewHolder.dateText.setTag(R.string.remind_key_2, Long.valueOf(timeInMillis)); 
			// A date before minTimeMillis is marked not clickable and shown without a check, even
			// when it is the selected index.
			if(timeInMillis < minTimeMillis) {
				viewHolder.checkIcon.setVisibility(View.GONE);
				CommonUtils.setTextColorFromResource(context, R.color.light_gray,
						viewHolder.dateText);
				viewHolder.dateText.setTag(R.string.remind_key_1, false); 
			} else {
				viewHolder.dateText.setTag(R.string.remind_key_1, true); 
				if(position == selectedIndex) {
					viewHolder.checkIcon.setVisibility(View.VISIBLE);
					viewHolder.checkIcon.setColorFilter(view.getResources().
							getColor(R.color.theme_blue));
					CommonUtils.setTextColorFromResource(context, R.color.theme_blue,
							viewHolder.dateText);
				} else {
					viewHolder.checkIcon.setVisibility(View.GONE);
					CommonUtils.setTextColorFromResource(context, R.color.text_color,
							viewHolder.dateText);
				}
			}
		} else {
			// The custom row is always clickable and shows its label in the second text view.
			CommonUtils.setTextFromResource(context, R.string.custom,
					viewHolder.dateText);
			viewHolder.customDateText.setText(labels.get(position));
			viewHolder.customDateText.setVisibility(View.VISIBLE);
			viewHolder.dateText.setTag(R.string.remind_key_1, true); 
			if(position == selectedIndex) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
				viewHolder.checkIcon.setColorFilter(view.getResources().
						getColor(R.color.theme_blue));
				CommonUtils.setTextColorFromResource(context, R.color.theme_blue,
						viewHolder.dateText);
				CommonUtils.setTextColorFromResource(context, R.color.theme_blue,
						viewHolder.customDateText);
			} else {
				viewHolder.checkIcon.setVisibility(View.GONE);
				CommonUtils.setTextColorFromResource(context, R.color.text_color,
						viewHolder.dateText);
				CommonUtils.setTextColorFromResource(context, R.color.text_color,
						viewHolder.customDateText);
			}
		}
		
		// The click handler reads these tags rather than captured values, so it reports the data
		// from the row's latest bind.
		viewHolder.dateText.setTag(R.string.remind_key_0, position);
		viewHolder.dateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Preset rows report their stored time only when flagged clickable. The custom row
				// always reports position 0 with time 0.
				int position = (Integer) view.getTag(R.string.remind_key_0);
				if(position > 0) {

					boolean clickable = (Boolean) view.getTag(R.string.remind_key_1);
					long timeInMillis = (Long) view.getTag(R.string.remind_key_2);
					
					if(listener != null && clickable) {
						listener.onDateSelected(position, timeInMillis);
					}
				} else {
					if(listener != null) {
						listener.onDateSelected(position, 0);
					}
				}
			}
		});

		return view;
	}
}
