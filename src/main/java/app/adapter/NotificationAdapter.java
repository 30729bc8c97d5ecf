/*
 * Renders notification rows for invoices. Each NotificationItem becomes a title carrying its paid
 * or due status, a relative creation date, an avatar, and email, message and call actions routed
 * to an OnItemActionListener. The constructor fixes the start of today, the start of yesterday and
 * the current year once, and getView compares creation times against those values, while the due
 * status is recomputed against a fresh midnight on every bind. Callers set items via setItems,
 * must assign listener before any action is tapped, and may set hideUnread to suppress the unread
 * marker.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.callback.OnItemActionListener;
import app.invoice.draw.CommonUtils;
import app.model.NotificationItem;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Calendar;

public final class NotificationAdapter extends BaseAdapter
{	
	/**
	 * Receives email, message and call taps with the row position; it must be set before any row
	 * is tapped because the click handlers call it without a check.
	 */
	public OnItemActionListener listener;
	
	/**
	 * When true, the unread dot is hidden for every row regardless of read state.
	 */
	public boolean hideUnread = false;
	
	public Context context;			
	public ArrayList<NotificationItem> items;
	public LayoutInflater inflater;
	
	/**
	 * Midnight boundaries are taken at construction, so a long-lived adapter keeps labelling dates
	 * against the day it was created.
	 */
	public Calendar calendar;
	public long todayStart;
	public long yesterdayStart;
	public int currentYear;
	
	public String baseDir;
	
	public NotificationAdapter(Context context)
	{
		this.context = context;
	    items = new ArrayList<>();
	    inflater = LayoutInflater.from(context);
	    
	    calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    todayStart = calendar.getTimeInMillis();
	    currentYear = calendar.get(Calendar.YEAR);
	    
	    // Stepping back one date from today's midnight gives yesterday's midnight, so a creation
	    // time between the two is labelled yesterday.
	    calendar.add(Calendar.DATE, -1);
	    yesterdayStart = calendar.getTimeInMillis();
	    
	    baseDir = AppUtils.getStorageDirPath(context);
	}
	
	public final void setItems(ArrayList<NotificationItem> data)
	{
		items.clear();
		items.addAll(data);
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		NotificationHolder holder;
		if (convertView == null) {		
			convertView = inflater.inflate(R.layout.list_notifi, null);
			holder = new NotificationHolder();			
			holder.title = ((TextView) convertView.findViewById(R.id.title_tv));
			holder.date = ((TextView) convertView.findViewById(R.id.date_tv));
			holder.unreadPoint = (convertView.findViewById(R.id.unread_point));
			holder.name = ((TextView) convertView.findViewById(R.id.name_tv));
			holder.email = ((TextView) convertView.findViewById(R.id.email_tv));
			holder.message = ((TextView) convertView.findViewById(R.id.msg_tv));
			holder.phone = ((TextView) convertView.findViewById(R.id.phone_tv));			
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
			holder.delete = (TextView) convertView.findViewById(R.id.delete_tv);
			
			convertView.setTag(holder);		
		}
		else {
			holder = (NotificationHolder) convertView.getTag();
		}
		
		NotificationItem item =  items.get(position);
		
 		String title = item.title;
	    long notdue = item.dueDate;
		long notcreate = item.date;
		String name = item.name;
		String avatar = item.avatar;
		String email = item.email;
		// The message action is driven by the phone field, so message and call are enabled or
		// disabled together.
		String msg = item.phone;
		double balance = item.balance;
		boolean paid = item.paid;
	    int read = item.read;

		// A zero or negative balance counts as settled and appends the paid label in parentheses;
		// only a positive balance gets a due-status suffix.
		if(balance <= 0) {
			StringBuilder builder = StringAndPrefsUtils.builderOf(title, " (");
			title = CommonUtils.appendResourceString(context, R.string.paid, builder, ")");
		}		
		else {
			Calendar.getInstance().setTimeInMillis(notcreate);
			Calendar calendarToday = Calendar.getInstance();
			calendarToday.set(Calendar.HOUR_OF_DAY, 0);
			calendarToday.set(Calendar.MINUTE, 0);
			calendarToday.set(Calendar.SECOND, 0);
			calendarToday.set(Calendar.MILLISECOND, 0);
			long todayMs = calendarToday.getTimeInMillis();
            // Whole days from today's midnight to the due time, rounded down. For example,
            // today + 36h gives 1 (tomorrow), today − 12h gives −1, and today − 30h gives −2.
            int daysUntilDue = (int) Math.floor( (notdue - todayMs) / (double)(1000 * 60 * 60 * 24) );
            
			// The case is chosen from daysUntilDue: 0 gives due today, 1 gives due tomorrow, and 2
			// or more gives the due-on text plus the formatted date. -1 gives the one-day-overdue
			// text, and anything lower is negated into the days-overdue template, so -5 replaces
			// "xxx" with 5.
			if(daysUntilDue >=0) {				
				if(daysUntilDue == 0) {
					title = StringAndPrefsUtils.builderOf(title, " ").append(context.getResources().getString(R.string.due_today)).toString();
				}
				else if(daysUntilDue == 1) {
					title = StringAndPrefsUtils.builderOf(title, " ").append(context.getResources().getString(R.string.due_tomorrow)).toString();
				}
				else
				{
					title = StringAndPrefsUtils.builderOf(title, " ").append(context.getResources().getString(R.string.due_on)).append(" ").append(AppUtils.formatMediumDateAlt(notdue)).toString();
				}				
			}
			else {
				if(daysUntilDue ==  -1) {
					title = StringAndPrefsUtils.builderOf(title, " ").append(context.getResources().getString(R.string.ond_day_overDue)).toString();
				}
				else {
					daysUntilDue = - daysUntilDue;
					String text = context.getResources().getString(R.string.days_overdue).replace("xxx", "" + daysUntilDue);				
					title = StringAndPrefsUtils.builderOf(title, " ").append(text).toString();
				}							
			}			
		}		
 		
 		// A read value of 1 means read; any other value shows the dot unless hideUnread is set.
 		if(hideUnread) {
 			holder.unreadPoint.setVisibility(View.GONE);
		} else {
			if(read == 1) {
				holder.unreadPoint.setVisibility(View.GONE);
			} else {
				holder.unreadPoint.setVisibility(View.VISIBLE);
			}
		}    			
		
		// gray out and disable the contact actions
		if(paid) { 
		    CommonUtils.setTextColorFromResource(context, R.color.text_light_gray, holder.title);		    
			// Paid rows show the delete action and hide the unread dot, overriding the choice made
			// just above.
			holder.delete.setVisibility(View.VISIBLE);
			holder.unreadPoint.setVisibility(View.GONE);
			
			CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.email);
			holder.email.setEnabled(false);
			
			CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.message);
			holder.message.setEnabled(false);
			
			CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.phone);
			holder.phone.setEnabled(false);					
		}
		else {
			// Unpaid rows get a trailing arrow, and each action is enabled only when its contact
			// field is non-empty; both paths set every view's color and enabled state so recycled
			// rows stay consistent.
			title = CommonUtils.concat(title, "   >");
			CommonUtils.setTextColorFromResource(context, R.color.text_color, holder.title);			
			holder.delete.setVisibility(View.GONE);
			
			if(TextUtils.isEmpty(email)) {
				CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.email);
				holder.email.setEnabled(false);
			} else {
				CommonUtils.setTextColorFromResource(context, R.color.ac_blue, holder.email);
				holder.email.setEnabled(true);
			}
			
			if(TextUtils.isEmpty(msg)) {
				CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.message);
				holder.message.setEnabled(false);
				
				CommonUtils.setTextColorFromResource(context, R.color.title_gray, holder.phone);
				holder.phone.setEnabled(false);
			} else {
				CommonUtils.setTextColorFromResource(context, R.color.ac_blue, holder.message);
				holder.message.setEnabled(true);
				
				CommonUtils.setTextColorFromResource(context, R.color.ac_blue, holder.phone);	
				holder.phone.setEnabled(true);
			}
		}
		
		holder.title.setText(title);
	
		// date
		Calendar createdCalendar = Calendar.getInstance();
		createdCalendar.setTimeInMillis(notcreate);
		int year = createdCalendar.get(Calendar.YEAR);
		
		String datestr;		
		// For the date label, a time at or after today's midnight shows today plus the time, and a
		// time at or after yesterday's midnight shows yesterday plus the time. Older entries in
		// the current year show month and day, and entries from earlier years show the medium
		// date.
		if(notcreate >= todayStart) {
			datestr = context.getResources().getString(R.string.today) + " " +  AppUtils.formatTime(notcreate);			
		} 		
		else if(notcreate >= yesterdayStart) {
			datestr = context.getResources().getString(R.string.yesterday) + " " + AppUtils.formatTime(notcreate);
		}
		else  {
			if(currentYear == year) {
				datestr = AppUtils.formatMonthDay(notcreate);
			} else {
				datestr = AppUtils.formatMediumDateAlt(notcreate);
			}					
		}
		
		holder.date.setText(datestr);
			
		// The path is built from the item's avatar id in the same crop folder used by the client
		// lists.
		String path = StringAndPrefsUtils.appendFour(new StringBuilder(), baseDir, "/Image/crop/", avatar, ".jpg");
					
		// Only an existing avatar file is decoded; otherwise the placeholder image is set.
		if(CommonUtils.fileExists(path)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
		    holder.avatar.setImageBitmap(bitmap);	
		} else {
			holder.avatar.setImageResource(R.mipmap.icon_profile);
		}
		
		holder.name.setText(name);
		
		//email
		holder.email.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Listeners are reassigned on every bind and capture this call's position, so a
				// recycled row reports the row it currently shows.
				listener.onEmail(position);
			}
		});
		
		//message
		holder.message.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				listener.onMessage(position);
			}
		});
		
		//phone
		holder.phone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				listener.onCall(position);			
			}
		});

		return convertView;
	}
	
	public final class NotificationHolder
	{
		public TextView title;
		public TextView date;
		public View unreadPoint;
		public TextView name;
		public TextView email;
		public TextView message;
		public TextView phone;
		public ImageView avatar;
		public TextView delete;
	}

	@Override
	public final int getCount() { return items.size(); }

	@Override
	public final Object getItem(int arg0) { return items.get(arg0); }

	@Override
	public final long getItemId(int arg0) { return arg0; }
}
