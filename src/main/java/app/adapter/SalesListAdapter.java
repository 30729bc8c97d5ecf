/*
 * Shows a ranked report list built from maps of column values, each row with a name, amount,
 * percentage of a total, progress bar and one-based rank. The caller sets the public total and
 * mode fields and loads rows through replaceItems. Each row's percentage divides its amount by
 * total. mode decides where the avatar comes from: a cropped photo by photoID (1), a photo,
 * category icon or client photo chosen by dataType (2), or a category icon (6). Photos are decoded
 * from the app storage folder during getView, on the thread that binds the row.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SalesListAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<Map<String, Object>> items;
    public LayoutInflater inflater;
    /**
     * Selects the avatar source in getView; for values other than 1, 2 and 6, the avatar and its
     * ring are left as inflated or recycled.
     */
    public int mode = 0;
    /**
     * Divisor for every row's percentage; at zero or below, every row shows 0.0% and an empty bar.
     */
    public double total;
    public String imageRoot;
    /**
     * Held for the adapter's life and read by index in getView.
     */
    public TypedArray categoryIcons;
    public TypedArray avatarStrokes;

    public SalesListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        imageRoot = AppUtils.getStorageDirPath(context);

        context.getResources().getIntArray(R.array.pie_color);
        categoryIcons = context.getResources().obtainTypedArray(R.array.category_icon);
        avatarStrokes = context.getResources().obtainTypedArray(R.array.avatar_stroke);

        Executors.newFixedThreadPool(3);
    }

    /**
     * Copies the rows without notifying observers; total is not derived from them and must be set
     * separately.
     */
    public final void replaceItems(ArrayList<Map<String, Object>> list) {
        items.clear();
        items.addAll(list);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SalesViewHolder holder;

        View view = convertView;
        final Map<String, Object> row = items.get(position);

        if (convertView == null) {
            holder = new SalesViewHolder();

            view = inflater.inflate(R.layout.sales_list_child, null);

            holder.avatarView = view.findViewById(R.id.avatar_iv);
            holder.nameView = view.findViewById(R.id.name_tv);
            holder.percentView = view.findViewById(R.id.percent_tv);
            holder.amountView = view.findViewById(R.id.amount_tv);
            holder.numView = view.findViewById(R.id.num_tv);

            holder.avatarLayout = view.findViewById(R.id.avatar_rl);
            holder.progressBar = view.findViewById(R.id.progress);

            view.setTag(holder);
        } else {
            holder = (SalesViewHolder) view.getTag();
        }

        // title, photoID and data are read for every mode. A missing photoID becomes the text
        // "null", which the mode 1 branch treats as no photo.
        String name = CommonUtils.appendMapValue(row, "title", new StringBuilder(), "");
        String photoID = "" + row.get("photoID");
        double rawData = 0;
        String data = "";
        try {
            // data is parsed from its string form. A missing or non-numeric value throws and is
            // logged here, leaving an empty amount and 0% for the row.
            BigDecimal dataBig = new BigDecimal("" + row.get("data")).setScale(2, BigDecimal.ROUND_HALF_UP);
            data = dataBig.toEngineeringString();
            rawData = dataBig.doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        double percentNum = 0;
        if (total > 0)
            percentNum = new BigDecimal(rawData * 100).divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP).doubleValue();

        holder.nameView.setText(name);
        holder.percentView.setText(percentNum + "%");
        holder.amountView.setText(MyApplication.currencySymbol + data);
        // Rank is one-based, so the first row shows 1.
        holder.numView.setText((position + 1) + "");
        holder.progressBar.setProgress((int) percentNum);

        if (mode == 1) {
            if (TextUtils.isEmpty(photoID) || photoID.equals("null")) {
                holder.avatarView.setImageResource(R.mipmap.icon_profile);
            } else {
                // Cropped images are stored as imageRoot/Image/crop/<name>.jpg; the same folder is
                // used by every mode.
                File file = new File(imageRoot + "/Image/crop/" + photoID + ".jpg");
                Bitmap bi = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
                if (bi != null) {
                    int bmpWidth = bi.getWidth();

                    int dp28 = AppUtils.dpToPx(context, 28.0F);
                    // Factor that brings the bitmap's width to 28dp. The height gets the same
                    // factor, keeping the aspect ratio: a 280px-wide image on a 3x screen (84px)
                    // scales by 0.3.
                    float scale = (float) dp28 / bmpWidth;

                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);

                    Bitmap cropScaleImg = Bitmap.createBitmap(bi, 0, 0, bi.getWidth(), bi.getHeight(), matrix, false);

                    if (cropScaleImg != null) {
                        holder.avatarView.setImageBitmap(cropScaleImg);
                    } else {
                        holder.avatarView.setImageResource(R.mipmap.icon_profile);
                    }
                } else {
                    holder.avatarView.setImageResource(R.mipmap.icon_profile);
                }
            }
            // Ring drawable by rank: the first six rows each take their own entry, and every later
            // row reuses entry 5.
            if (position < 6) {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(position, 0));
            } else {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(5, 5));
            }
        } else if (mode == 2) {
            // In this mode, dataType 0 shows the item photo named by attach, 1 shows the category
            // icon at index category_icon, and 2 shows the client photo named by client_photo.
            int dataType = CommonUtils.parseMapInt(row, "dataType", new StringBuilder(), "");
            String photoName = CommonUtils.appendMapValue(row, "attach", new StringBuilder(), "");
            int imageIndex = CommonUtils.parseMapInt(row, "category_icon", new StringBuilder(), "");
            String drabeZaName = CommonUtils.appendMapValue(row, "client_photo", new StringBuilder(), "");

            Log.e("report attach", row.get("attach") + " " + name);

            if (dataType == 0) {
                // The key is checked on the map itself, so a present key whose cropped file is
                // missing still falls back to the item placeholder.
                if (row.get("attach") != null) {
                    String photoPath = imageRoot + "/Image/crop/" + photoName + ".jpg";
                    if (CommonUtils.fileExists(photoPath)) {                               // create bitmap image
                        Bitmap mBmp = BitmapFactory.decodeFile(photoPath);
                        holder.avatarView.setImageBitmap(mBmp);
                    } else {
                        holder.avatarView.setImageResource(R.mipmap.item_photo);           // default image
                    }
                } else {
                    holder.avatarView.setImageResource(R.mipmap.item_photo);               // default image
                }
            } else if (dataType == 1) {
                // getResourceId returns its second argument when the array entry at this index
                // holds no resource.
                holder.avatarView.setImageResource(categoryIcons.getResourceId(imageIndex, 17));          // category icon
            } else if (dataType == 2) {
                String photoPath = imageRoot + "/Image/crop/" + drabeZaName + ".jpg";
                if (!TextUtils.isEmpty(photoPath)) {
                    if (CommonUtils.fileExists(photoPath)) {                               // create bitmap image
                        Bitmap mBmp = BitmapFactory.decodeFile(photoPath);
                        holder.avatarView.setImageBitmap(mBmp);
                    } else {
                        holder.avatarView.setImageResource(R.mipmap.icon_profile);        // use default image
                    }
                } else {
                    holder.avatarView.setImageResource(R.mipmap.icon_profile);            // use default image
                }
            }

            if (position < 6) {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(position, 0));
            } else {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(5, 5));
            }
        } else if (mode == 6) {
            // This mode reads only the icon index; photo keys are not consulted.
            int iconIndex = CommonUtils.parseMapInt(row, "icon", new StringBuilder(), "");
            holder.avatarView.setImageResource(categoryIcons.getResourceId(iconIndex, 17));
            if (position < 6) {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(position, 0));
            } else {
                holder.avatarLayout.setBackgroundResource(avatarStrokes.getResourceId(5, 5));
            }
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

    public final class SalesViewHolder {
        public TextView nameView;
        public TextView percentView;
        public TextView amountView;
        public TextView numView;
        public CircleImageView avatarView;
        public RelativeLayout avatarLayout;
        public ProgressBar progressBar;
    }
}
