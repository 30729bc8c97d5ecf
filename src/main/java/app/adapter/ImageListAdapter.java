/*
 * Shows a list of images given as file paths. setImagePaths copies the paths into the adapter's
 * own list. For each position, getView decodes the file, halves it in both directions and puts the
 * result in the row's image view. Rows are recycled through a holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;

import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;

public final class ImageListAdapter extends BaseAdapter {
    public ArrayList<String> imagePaths;
    public LayoutInflater inflater;

    public ImageListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.imagePaths = new ArrayList<>();
    }

    /**
     * The adapter keeps its own copy of the paths; a null entry is allowed and just leaves that
     * row blank.
     */
    public final void setImagePaths(final ArrayList<String> list) {
        this.imagePaths.clear();
        this.imagePaths.addAll(list);
    }

    @Override
    public final int getCount() {
        return imagePaths.size();
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_child, null);
            holder = new ImageViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
            TextView tv = (TextView) convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        String imagePath = imagePaths.get(position);
        // Cleared first so a recycled row shows nothing, rather than the previous image, when the
        // path is missing or decoding fails.
        holder.imageView.setImageBitmap(null);
        if (imagePath != null && CommonUtils.fileExists(imagePath)) {
            try {
                Bitmap originBitmap = BitmapFactory.decodeFile(imagePath);
                Matrix matrix = new Matrix();
                // Scales both sides by half with filtering, so an 800 x 600 image becomes 400 x
                // 300.
                matrix.setScale(0.5f, 0.5f);
                Bitmap bitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
                holder.imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    public final class ImageViewHolder {
        public ImageView imageView;
    }
}
