/*
 * Lists time entries from maps, each row showing client name and avatar, a description, a date
 * range, an attachment marker and the entry's length. The public items list is filled by the
 * caller and read by position. Images are looked up under the app storage folder's Image/crop
 * directory using names taken from the row. Timed entries show the hours and minutes between start
 * and end, while all-day entries count calendar days inclusively.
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

import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public final class TimeListAdapter extends BaseAdapter {
    public Context context;
    public String imageRoot;
    /**
     * Filled directly by callers; getView indexes it by position.
     */
    public ArrayList<Map<String, Object>> items = new ArrayList<>();

    public TimeListAdapter(Context context) {
        this.context = context;
        this.imageRoot = AppUtils.getStorageDirPath(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TimeViewHolder holder;

        View view = convertView;
        if (view == null) {
            holder = new TimeViewHolder();

            // An inflater is obtained from the stored context for each new row.
            view = LayoutInflater.from(context).inflate(R.layout.list_time_child, null);
            holder.nameView = view.findViewById(R.id.name_tv);
            holder.descriptionView = view.findViewById(R.id.description_tv);
            holder.timeView = view.findViewById(R.id.time_tv);
            holder.dateView = view.findViewById(R.id.date_tv);
            holder.attachView = view.findViewById(R.id.attach_iv);
            holder.avatarView = view.findViewById(R.id.avatar_iv);

            view.setTag(holder);
        } else {
            holder = (TimeViewHolder) view.getTag();
        }

        // Keys read: description, dateStart, dateEnd, clientName, isAllDay, attachment and
        // client_photo; dates are epoch milliseconds.
        Map<String, Object> row = items.get(position);
        String description = CommonUtils.appendMapValue(row, "description", new StringBuilder(), "");
        long dateStart = CommonUtils.parseMapLong(row, "dateStart", new StringBuilder(), "");
        long dateEnd = CommonUtils.parseMapLong(row, "dateEnd", new StringBuilder(), "");
        String client = CommonUtils.appendMapValue(row, "clientName", new StringBuilder(), "");
        int isAllDay = CommonUtils.parseMapInt(row, "isAllDay", new StringBuilder(), "");
        String attach = CommonUtils.appendMapValue(row, "attachment", new StringBuilder(), "");
        String drabeZaName = CommonUtils.appendMapValue(row, "client_photo", new StringBuilder(), "");

        // The attachment marker shows only when the key is present and its cropped file exists; it
        // displays a fixed placeholder image, not the file itself.
        if (row.get("attachment") != null) {
            if (CommonUtils.fileExists(imageRoot + "/Image/crop/" + attach + ".jpg")) {
                holder.attachView.setVisibility(View.VISIBLE);
                holder.attachView.setImageResource(R.mipmap.item_photo);
            } else holder.attachView.setVisibility(View.GONE);
        } else holder.attachView.setVisibility(View.GONE);

        // The client photo is decoded at full size on every bind; an absent key or file shows the
        // profile icon.
        if (row.get("client_photo") != null) {
            String drabeZaPath = imageRoot + "/Image/crop/" + drabeZaName + ".jpg";
            if (CommonUtils.fileExists(drabeZaPath)) {              // create bitmap image
                Bitmap mBmp = BitmapFactory.decodeFile(drabeZaPath);
                holder.avatarView.setImageBitmap(mBmp);
            } else {
                holder.avatarView.setImageResource(R.mipmap.icon_profile);  // use default image
            }
        } else {
            holder.avatarView.setImageResource(R.mipmap.icon_profile);  // use default image
        }

        // An empty or missing description shows the no_description string instead.
        if (!TextUtils.isEmpty(description))
            holder.descriptionView.setText(description);
        else
            CommonUtils.setTextFromResource(context, R.string.no_description, holder.descriptionView);

        holder.nameView.setText(client);
        String dateStr = AppUtils.formatDateRange(dateStart, dateEnd, isAllDay);
        holder.dateView.setText(dateStr);

        // A timed span is split into whole hours and leftover minutes, dropping seconds. 5,430,000
        // ms is 5430 s, giving "1h 30m"; 45 minutes gives " 45m" with a leading space, and
        // anything under a minute gives empty text.
        if (isAllDay == 0) {
            long interval = (dateEnd - dateStart) / 1000;              //in seconds
            int timeConsumeHour = (int) (interval / 3600);
            int timeConsumeMin = (int) ((interval % 3600) / 60);
            String timeStr = "";

            if (timeConsumeHour > 0) timeStr += timeConsumeHour + "h";
            if (timeConsumeMin > 0) timeStr += " " + timeConsumeMin + "m";

            holder.timeView.setText(timeStr);
        } else {
            // For all-day entries, both ends are moved to midnight in the default time zone and
            // counted inclusively. A start and end on the same day give 1d, consecutive days give
            // 2d, and an end before the start also gives 1d.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateStart);                          //set start time
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Cloned so the end calendar shares the start's time zone and settings before being
            // moved to the end date.
            Calendar endCalendar = (Calendar) calendar.clone();
            endCalendar.setTimeInMillis(dateEnd);                         //date end time
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);

            int timeConsumeDay = 0;
            // Stepping one calendar day at a time, rather than dividing millis by a day's length,
            // counts a day with a clock change as one day.
            while (calendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                calendar.add(Calendar.DATE, 1);
                timeConsumeDay++;
            }

            holder.timeView.setText((timeConsumeDay + 1) + "d");
        }
        return view;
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

    public final class TimeViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public TextView timeView;
        public TextView dateView;
        public ImageView attachView;
        public CircleImageView avatarView;
    }
}
