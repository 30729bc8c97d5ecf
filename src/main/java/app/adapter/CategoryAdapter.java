/*
 * Lists categories as rows showing the category name, an icon taken from the category_icon typed
 * array by the category's icon index, and a check mark on rows whose name equals selectedName.
 * setItems replaces the contents of the list, and getView reuses row views through the holder kept
 * in their tag.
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

import java.util.ArrayList;

import model.Category;

/**
 * Configure category adapter.
 */

public final class CategoryAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList<Category> items;
    public TypedArray icons;
    public String selectedName = null;
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder categoryHolder;
        // A new row is inflated only when there is no recycled view. Otherwise the holder stored
        // in the view's tag gives the child views without looking them up again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_list_child, null);
            categoryHolder = new CategoryViewHolder();
            categoryHolder.text = (TextView) convertView.findViewById(R.id.tv);
            categoryHolder.iconView = (ImageView) convertView.findViewById(R.id.iv);
            categoryHolder.selectIcon = (ImageView) convertView.findViewById(R.id.select_iv);
            convertView.setTag(categoryHolder);
        } else {
            categoryHolder = (CategoryViewHolder) convertView.getTag();
        }
        Category item = items.get(position);
        String text = item.name;
        int icon = item.icon;
        categoryHolder.text.setText(text);
        // getResourceId returns 17 when the icon index has no resource in the array.
        categoryHolder.iconView.setImageResource(icons.getResourceId(icon, 17));
        // A null selectedName marks no row. If two categories share the selected name, both rows
        // show the mark.
        if (text.equals(selectedName)) {
            categoryHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            categoryHolder.selectIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public CategoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        icons = context.getResources().obtainTypedArray(R.array.category_icon);
    }

    /**
     * Set category item.
     */
    public void setItems(ArrayList<Category> items) {
        // Copies into the existing list without notifying observers of the change.
        this.items.clear();
        this.items.addAll(items);
    }

    public final class CategoryViewHolder {
        public TextView text;
        public ImageView iconView;
        public ImageView selectIcon;
    }
}
