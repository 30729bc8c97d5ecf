/*
 * RecyclerView adapter that binds invoice line items to editable rows. onBindViewHolder chooses
 * the avatar and name by item type: 0 is an item with a photo, 1 is an item with a category icon,
 * and 2 is a time range. It then fills price, unit, quantity, discount or markup, and tax. Each
 * row's listeners get the adapter and the holder, so they can reach listener, items and
 * holder.position. storagePath locates the cropped images, and categoryIcons supplies the icons
 * for type 1.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;

import app.callback.TabListener;
import model.InvoiceItem;
import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

/**
 * Item adapter.
 */
public final class ItemConfigAdapter extends RecyclerView.Adapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //the child item of the list view
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_configure_child, null);
        ItemViewHolder viewHolder = new ItemViewHolder(view);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder.
        final ItemViewHolder holder = (ItemViewHolder) holder1;
        //binding data to view
        if (!showVat) {
            // showVat applies to every row and is read at bind time, so a change shows only on
            // rows bound after it.
            holder.vatLayout.setVisibility(View.GONE);
        } else {
            holder.vatLayout.setVisibility(View.VISIBLE);
        }

        InvoiceItem item = items.get(position);
        int type = item.type;
        String name = item.name, code = item.code;
        double count = item.quantity, price = item.unitPrice;
        String unit= item.unitType;
        int priceOffType = item.discountStyle, taxType = item.discountCurrencyStyle;
        double priceOff = item.discountValue;

        // Click listeners read holder.position when clicked, so they report the row this holder
        // was last bound to.
        holder.position = position;

        String text;
        switch (type) {
            case 0: // item with photo
                text = item.attachment;
                String itemCode = item.code;
                // Adds the code in parentheses, so name "Pen" with code "A1" shows "Pen(A1)".
                if (!TextUtils.isEmpty(itemCode)) {
                    name += "(" + itemCode + ")";
                }

                // The name is editable only when code is null. An empty but non-null code adds
                // nothing to the name, yet still makes it read-only in grey.
                if (code == null) {
                    holder.nameEdit.setFocusable(true);
                    holder.nameEdit.setFocusableInTouchMode(true);
                    holder.nameEdit.setTextColor(context.getResources().getColor(R.color.text_color));
                } else {
                    holder.nameEdit.setFocusable(false);
                    holder.nameEdit.setTextColor(context.getResources().getColor(R.color.text_light_gray));
                }
                if (!TextUtils.isEmpty(text)) {
                    // The photo path is storagePath + "/Image/crop/" + attachment + ".jpg". If the
                    // name is empty or the file is missing, the default item icon is shown.
                    String avatarUrl = StringAndPrefsUtils.appendFour(new StringBuilder(), storagePath, "/Image/crop/", text, ".jpg");
                    if (CommonUtils.fileExists(avatarUrl)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(avatarUrl);
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar.setImageResource(R.mipmap.icon_item);
                    }
                } else {
                    holder.avatar.setImageResource(R.mipmap.icon_item);
                }
                break;

            case 1: // item with category icon
                // Type 1 shows the same unitPrice. getResourceId returns 17 when
                // categoryIcon has no resource.
                price = item.unitPrice;
                int iconId = item.categoryIcon;
                holder.nameEdit.setFocusable(true);
                holder.nameEdit.setFocusableInTouchMode(true);
                holder.nameEdit.setTextColor(context.getResources().getColor(R.color.text_color));
                holder.avatar.setImageResource(categoryIcons.getResourceId(iconId, 17));
                break;

            // The name is replaced by the formatted start and end dates with the all-day flag, the
            // field is read-only, and the avatar comes from clientAvatar with the profile icon as
            // the fallback.
            case 2: // time range
                text = item.clientAvatar;
                int flag = item.timeIsAllDay;
                long startTime = item.date0, endTime = item.date1;
                name = AppUtils.formatDateRange(startTime, endTime, flag);
                holder.nameEdit.setFocusable(false);
                holder.nameEdit.setTextColor(context.getResources().getColor(R.color.text_light_gray));
                if (!TextUtils.isEmpty(text)) {
                    String avatarUrl = StringAndPrefsUtils.appendFour(new StringBuilder(), storagePath, "/Image/crop/", text, ".jpg");
                    if (CommonUtils.fileExists(avatarUrl)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(avatarUrl);
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar.setImageResource(R.mipmap.icon_profile);
                    }
                } else {
                    holder.avatar.setImageResource(R.mipmap.icon_profile);
                }
                break;

            default:
                // Other types only blank the name. Avatar and focus stay as an earlier bind of
                // this view left them.
                name = "";
        }
        holder.nameEdit.setText(name);
        holder.nameEdit.setBackground(null);
        holder.positionText.setText((position + 1) + ".");
        // Values are printed with Java's double formatting, so a price of 12.5 shows as the
        // currency symbol followed by "12.5", and a quantity of 3 shows as "3.0".
        holder.priceEdit.setText(MyApplication.currencySymbol + price);
        holder.typeText.setText(unit);
        holder.quantityEdit.setText(count + "");

        double vat = item.taxRate;
        String vatName = item.taxName;

        // discountStyle 0 labels the adjustment as a discount, and any other value labels it as a
        // markup.
        if (priceOffType == 0) {
            CommonUtils.setTextFromResource(context, R.string.discount, holder.priceOffTitle);
        } else {
            CommonUtils.setTextFromResource(context, R.string.markup, holder.priceOffTitle);
        }

        // discountCurrencyStyle 0 shows the value as a percentage such as "10.0%". Any other value
        // shows it as an amount with the currency symbol.
        if (taxType == 0) {
            holder.priceOffText.setText(priceOff + "%");
        } else {
            holder.priceOffText.setText(MyApplication.currencySymbol + priceOff);
        }

        String taxTitle = vatName;
        // An item without its own tax name uses the generic VAT label.
        if (TextUtils.isEmpty(taxTitle)) {
            taxTitle = context.getResources().getString(R.string.vat);
        }

        holder.taxTitle.setText(taxTitle);
        holder.vatText.setText(vat + "%");

        holder.deleteButton.setOnClickListener(new EditClickListener(this, holder));
        // The name watcher gets the position as an argument at bind time, while the other
        // listeners read it from the holder.
        holder.nameEdit.addTextChangedListener(new NameTextWatcher(this, position, holder));
        holder.priceEdit.addTextChangedListener(new ValueTextWatcher(this, holder));
        holder.quantityEdit.addTextChangedListener(new CodeTextWatcher(this, holder));
        holder.typeText.setOnClickListener(new AddClickListener(this, holder));
        holder.priceOffLayout.setOnClickListener(new RemoveClickListener(this, holder));
        holder.vatText.setOnClickListener(new VatClickListener(this, holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Set item data.
     */
    public void setItems(ArrayList<InvoiceItem> items) {
        // Copies into the existing list without notifying the RecyclerView.
        this.items.clear();
        this.items.addAll(items);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView positionText, priceOffText, typeText, priceOffTitle;
        public TextView vatText, taxTitle;
        public ImageView deleteButton;
        public EditText nameEdit;
        public AmountEditText priceEdit, quantityEdit;
        public CircleImageView avatar;
        /**
         * Set on each bind so the listeners can find the row's item.
         */
        public int position = 0;
        public RelativeLayout priceOffLayout, vatLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            positionText = (TextView) itemView.findViewById(R.id.position_tv);
            typeText = (TextView) itemView.findViewById(R.id.type_tv);
            priceOffTitle = itemView.findViewById(R.id.price_off_title_tv);
            priceOffText = (TextView) itemView.findViewById(R.id.price_off_tv);
            taxTitle = itemView.findViewById(R.id.tax_title);
            vatText = (TextView) itemView.findViewById(R.id.vat_tv);
            nameEdit = (EditText) itemView.findViewById(R.id.name_tv);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_iv);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar_iv);
            priceEdit = (AmountEditText) itemView.findViewById(R.id.price_et);
            quantityEdit = (AmountEditText) itemView.findViewById(R.id.quantity_et);
            priceOffLayout = itemView.findViewById(R.id.price_off_rl);
            vatLayout = itemView.findViewById(R.id.vat_rl);
        }
    }

    public ItemConfigAdapter(Context context) {
        this.context = context;
        storagePath = AppUtils.getStorageDirPath(context);
        // Icon resources for type 1 items, indexed by InvoiceItem.categoryIcon.
        categoryIcons = context.getResources().obtainTypedArray(R.array.category_icon);
    }

    /**
     * Defaults to showing the tax row.
     */
    public boolean showVat = true;
    public ArrayList<InvoiceItem> items = new ArrayList<>();
    public TabListener listener;
    public Context context;
    public String storagePath;
    public TypedArray categoryIcons;
}
