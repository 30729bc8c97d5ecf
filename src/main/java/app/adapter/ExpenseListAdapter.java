/*
 * Shows expense records as list rows, each record a map from field name to value that setItems
 * copies in. getView reads the name, amount, category icon index, description, date and attachment
 * name from the map and fills a recycled row. CommonUtils and AppUtils helpers parse the map
 * values, format the date and set text, and the currency symbol comes from MyApplication.
 * Attachment thumbnails are loaded from files under the storage directory found at construction.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public final class ExpenseListAdapter extends BaseAdapter {
    public ArrayList<Map<String, Object>> items;
    public Context context;
    public String imageDir;
    public LayoutInflater inflater;
    /**
     * Category icon resources, indexed by each expense's cate_icon value; obtained once in the
     * constructor and held for the adapter's life.
     */
    public TypedArray icons;

    public ExpenseListAdapter(Context content) {
        this.context = content;
        this.inflater = LayoutInflater.from(content);
        this.icons = content.getResources().obtainTypedArray(R.array.category_icon);
        // Base directory under which attachment crop images are looked up in getView.
        this.imageDir = AppUtils.getStorageDirPath(content);
        this.items = new ArrayList<>();
    }

    /**
     * Copies the given maps into the adapter's own list rather than keeping the caller's list, so
     * later changes to that list are not seen until setItems runs again; list must not be null,
     * and the caller still has to notify the view.
     */
    public final void setItems(final ArrayList<Map<String, Object>> list) {
        this.items.clear();
        this.items.addAll(list);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ExpenseViewHolder holder = null;
        // Child views are found once per inflated row and cached in the holder stored as its tag,
        // so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ExpenseViewHolder();
            convertView = inflater.inflate(R.layout.item_list_child, null, false);
            holder.categoryIcon = (ImageView) convertView.findViewById(R.id.category_iv);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_tv);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.description_tv);
            holder.amountText = (TextView) convertView.findViewById(R.id.amount_tv);
            holder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
            holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach_iv);
            convertView.setTag(holder);
        } else {
            holder = (ExpenseViewHolder) convertView.getTag();
        }
        Map<String, Object> map = items.get(position);
        String name = CommonUtils.appendMapValue(map, "name", new StringBuilder(), "");
        double amount = CommonUtils.parseMapDouble(map, "amount", new StringBuilder(), "");
        int iconIndex = CommonUtils.parseMapInt(map, "cate_icon", new StringBuilder(), "");
        String description = CommonUtils.appendMapValue(map, "description", new StringBuilder(), "");
        long date = CommonUtils.parseMapLong(map, "date", new StringBuilder(), "");
        String attachment = CommonUtils.appendMapValue(map, "attachment", new StringBuilder(), "");
        // BigDecimal.valueOf takes the shortest decimal form before rounding. For example, 2.675
        // shows as 2.68.
        BigDecimal bigDecimal = BigDecimal.valueOf(amount);
        // Rounds half up to two decimal places, so 12.5 shows as 12.50 and 3.14159 as 3.14.
        String amountString = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toEngineeringString();
        holder.nameText.setText(name);
        // An empty description falls back to the no_description string, so a recycled row never
        // keeps the previous expense's text.
        if (!TextUtils.isEmpty(description)) {
            holder.descriptionText.setText(description);
        } else {
            CommonUtils.setTextFromResource(context, R.string.no_description, holder.descriptionText);
        }
        holder.categoryIcon.setVisibility(View.VISIBLE);
        // The icon is picked by position in the category_icon array; the second argument is what
        // TypedArray returns when that index holds no resource.
        holder.categoryIcon.setImageResource(icons.getResourceId(iconIndex, 17));
        CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amountString, holder.amountText);
        holder.dateText.setText(AppUtils.formatMediumDateAlt(date));
        // The attachment icon stays visible whenever an attachment name is present (an expense
        // without one maps null), even if its image file is not found.
        if (map.get("attachment") != null && !TextUtils.isEmpty(attachment)) {
            holder.attachIcon.setVisibility(View.VISIBLE);
            // For an attachment named abc the file looked up is the storage directory followed by
            // /Image/crop/abc.jpg.
            String imageFile = StringAndPrefsUtils.appendFour(new StringBuilder(), imageDir, "/Image/crop/", attachment, ".jpg");
            if (CommonUtils.fileExists(imageFile)) {
                Bitmap originBitmap = BitmapFactory.decodeFile(imageFile);
                holder.attachIcon.setImageBitmap(originBitmap);
            } else {
                // Clearing the bitmap keeps a recycled row from showing the previous expense's
                // thumbnail.
                holder.attachIcon.setImageBitmap(null);
            }
        } else {
            holder.attachIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public final class ExpenseViewHolder {
        public ImageView categoryIcon;
        public TextView nameText;
        public TextView descriptionText;
        public TextView amountText;
        public TextView dateText;
        public ImageView attachIcon;
    }
}
