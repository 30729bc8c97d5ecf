/*
 * Shows every icon of a given TypedArray in a list, where the position is the icon's index. The
 * icon at selectedIcon gets the category_chosed background, and getItem returns the icon's
 * resource id.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elnovel.invoicepro.a.R;

/**
 * Select catrgory icon.
 */

public final class CategoryIconAdapter extends BaseAdapter {
    @Override
    public int getCount() {
        return icons.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns 17 when the index has no resource.
        return icons.getResourceId(position, 17);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        IconViewHolder iconHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_icon_list_child, null);
            iconHolder = new IconViewHolder();
            iconHolder.icon = (ImageView) convertView.findViewById(R.id.icon_iv);
            iconHolder.parent = convertView.findViewById(R.id.parent);
            convertView.setTag(iconHolder);
        } else {
            iconHolder = (IconViewHolder) convertView.getTag();
        }
        // A selectedIcon of -1 (the default) highlights no icon. Setting the background to null
        // otherwise clears a highlight left on a recycled view.
        if (position == selectedIcon) {
            iconHolder.parent.setBackground(context.getResources().getDrawable(R.drawable.category_chosed));
        } else {
            iconHolder.parent.setBackground(null);
        }
        iconHolder.icon.setImageResource(icons.getResourceId(position, 17));
        return convertView;
    }

    public final class IconViewHolder {
        public ImageView icon;
        public RelativeLayout parent;
    }

    /**
     * Index into icons of the highlighted entry, or -1 for none.
     */
    public int selectedIcon = -1;
    public Context context;
    public TypedArray icons;
    public LayoutInflater inflater;

    public CategoryIconAdapter(Context context, TypedArray icons) {
        this.context = context;
        this.icons = icons;
        inflater = LayoutInflater.from(context);
    }

}
