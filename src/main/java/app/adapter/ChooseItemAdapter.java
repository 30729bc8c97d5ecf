/*
 * Backs a RecyclerView of chosen invoice entries, each shown with an avatar, a title and a delete
 * icon. onBindViewHolder picks the avatar and title by the entry's type. It also attaches an
 * ItemClickListener that reports the bound position to deleteListener. setItems replaces the list
 * contents without notifying the RecyclerView, so the caller must signal the change.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.invoice.draw.CommonUtils;
import model.InvoiceItem;
import app.util.AppUtils;

public final class ChooseItemAdapter extends RecyclerView.Adapter {
  /**
   * Storage root from AppUtils; cropped images are looked up under its Image/crop folder.
   */
  public String basePath;
  /**
   * Category icon resources, indexed by InvoiceItem.categoryIcon for type 1 entries.
   */
  public TypedArray categoryIcons;
  public Context context;
  /**
   * Optional; while it is null, taps on the delete icon do nothing.
   */
  public ItemDeleteListener deleteListener;
  public ArrayList<InvoiceItem> items;

  public ChooseItemAdapter(Context context) {
    this.context = context;
    items = new ArrayList<>();
    basePath = AppUtils.getStorageDirPath(context);
    categoryIcons = context.getResources().obtainTypedArray(R.array.category_icon);
  }

  @Override
  public final int getItemCount() {
    return items.size();
  }

  @Override
  public final long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // Inflated without a parent, so the inflater does not apply the root's layout parameters.
    View convertView = LayoutInflater.from(context).inflate(R.layout.list_item_chose_child, null);
    ChooseItemViewHolder holder = new ChooseItemViewHolder(convertView);
    return holder;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    ChooseItemViewHolder holder = (ChooseItemViewHolder) viewHolder;

    InvoiceItem item = items.get(position);

    String titleString = "";
    String path;
    Bitmap bitmap;

    String imageName;
    // Type 0 shows the item's attachment image, type 1 a category icon, and type 2 the client
    // avatar with a date-range title. A missing image file falls back to the default mipmap. Any
    // other type leaves the title empty and does not set the avatar.
    switch (item.type) {
      case 0:
        titleString = item.name;
        imageName = item.attachment;
        if (imageName != null) {
          // Image names map to JPEG files, so attachment "abc" is read from basePath +
          // "/Image/crop/abc.jpg".
          path = basePath + "/Image/crop/" + imageName + ".jpg";
          if (CommonUtils.fileExists(path)) {
            bitmap = BitmapFactory.decodeFile(path);
            holder.avatarView.setImageBitmap(bitmap);
          } else {
            holder.avatarView.setImageResource(R.mipmap.icon_item);
          }
        } else {
          holder.avatarView.setImageResource(R.mipmap.icon_item);
        }
        break;
      case 1:
        int index = item.categoryIcon;
        // getResourceId returns the given default when the array has no resource at that index.
        int iconRes = categoryIcons.getResourceId(index, 17);
        holder.avatarView.setImageResource(iconRes);
        titleString = item.name;
        break;
      case 2:
        imageName = item.clientAvatar;
        if (!TextUtils.isEmpty(imageName)) {
          path = basePath + "/Image/crop/" + imageName + ".jpg";
          if (CommonUtils.fileExists(path)) {
            bitmap = BitmapFactory.decodeFile(path);
            holder.avatarView.setImageBitmap(bitmap);
          } else {
            holder.avatarView.setImageResource(R.mipmap.icon_profile);
          }
        } else {
          holder.avatarView.setImageResource(R.mipmap.icon_profile);
        }

        int allDay = item.timeIsAllDay;
        long timeValue = item.date0;
        long endValue = item.date1;

        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(timeValue);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(endValue);
        titleString = AppUtils.formatDateRange(timeValue, endValue, allDay);
        break;
    }

    holder.titleView.setText(titleString);
    // The listener stores the position as bound here, so it reports the index the row had at its
    // last bind.
    holder.deleteView.setOnClickListener(new ItemClickListener(this, position));
  }

  /**
   * Copies the entries into the adapter's own list instead of keeping the caller's list.
   */
  public final void setItems(ArrayList<InvoiceItem> items) {

    this.items.clear();

    this.items.addAll(items);
  }

  /**
   * Receives the adapter position of the row whose delete icon was tapped.
   */
  public interface ItemDeleteListener {
    void onDelete(int position);
  }

  public final class ChooseItemViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView avatarView;
    public ImageView deleteView;
    public TextView titleView;

    public ChooseItemViewHolder(View view) {
      super(view);
      avatarView = view.findViewById(R.id.iv);
      deleteView = view.findViewById(R.id.delete_iv);
      titleView = view.findViewById(R.id.item_tv);
    }
  }
}
