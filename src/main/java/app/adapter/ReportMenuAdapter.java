/*
 * Shows a fixed menu of report titles. Each row pairs the title at a position with the icon at the
 * same index of the report_icon array. The list given to the constructor is kept by reference, not
 * copied, so its order must match the icon array's order.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import java.util.List;

public final class ReportMenuAdapter extends BaseAdapter {
    public List<String> titles;
    public LayoutInflater inflater;
    public TypedArray icons;

    public ReportMenuAdapter(Context context, List<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.titles = list;
        this.icons = context.getResources().obtainTypedArray(R.array.report_icon);
    }

    @Override
    public final int getCount() {
        return titles.size();
    }

    @Override
    public final Object getItem(int i) {
        return titles.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ReportMenuViewHolder holder = null;
        if (convertView == null) {
            // Child views are found once per inflated row and cached in the tag holder; recycled
            // rows reuse them.
            convertView = inflater.inflate(R.layout.report_menu_list_child, null);
            holder = new ReportMenuViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title_tv);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_iv);
            ImageView arrowImage = (ImageView) convertView.findViewById(R.id.arrow_iv);
            convertView.setTag(holder);
        } else {
            holder = (ReportMenuViewHolder) convertView.getTag();
        }
        String title = titles.get(position);
        holder.titleText.setText(title);
        // The second argument is what TypedArray returns when the array has no resource at this
        // position.
        holder.iconImage.setImageResource(icons.getResourceId(position, 0));
        return convertView;
    }

    public final class ReportMenuViewHolder {
        public TextView titleText;
        public ImageView iconImage;
    }
}
