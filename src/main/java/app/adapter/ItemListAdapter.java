/*
 * Binds invoice items into list rows of two kinds: itemType 0 is a section header with a title and
 * optional star, and itemType 1 is an item row. Item rows are laid out by the item's type field,
 * copied into mode on each bind. Mode 0 shows the unit price and a cropped image, and mode 1 shows
 * the expense amount, a category icon and the start date. Any other mode shows a time span, a date
 * range, billing marks and an avatar. Rows are recycled through ItemViewHolder, so every branch
 * sets each view it owns. setItems and setSelectedNames replace the contents without notifying the
 * list view.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import model.InvoiceItem;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public final class ItemListAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<InvoiceItem> items;
    /**
     * Icon resources indexed by an item's categoryIcon in mode 1, loaded once in the constructor.
     */
    public TypedArray categoryIcons;
    public Typeface typeface;
    /**
     * Overwritten from the item at the start of each getView. It holds the type of the most
     * recently bound row, not a list-wide setting.
     */
    public int mode = 0;
    /**
     * When true, item rows show the add icon; in mode 2 that icon also marks whether the item is
     * selected.
     */
    public boolean selectable;
    /**
     * Ids matched against InvoiceItem.id in mode 2 to pick the selected or unselected mark.
     */
    public ArrayList<String> selectedNames;
    /**
     * Root for image lookups, which go under its /Image/crop/ folder.
     */
    public String basePath;

    /**
     * Copies the entries into the adapter's own list, so the argument list is not kept; a null
     * argument throws from addAll.
     */
    public void setItems( ArrayList<InvoiceItem> itemList ){
        items.clear();
        items.addAll( itemList );
    }

    public void setSelectedNames( ArrayList<String> names ){
        selectedNames.clear();
        selectedNames.addAll( names );
    }

    /**
     * Loads the category icon array, the Roboto font and the storage path once, so getView only
     * applies them.
     */
    public ItemListAdapter( Context ctx ){
        context =  ctx;
        inflater = LayoutInflater.from( ctx );
        basePath = AppUtils.getStorageDirPath( context );
        items = new ArrayList<>();
        categoryIcons = ctx.getResources().obtainTypedArray( R.array.category_icon );
        typeface = Typeface.createFromAsset( ctx.getAssets(), "fonts/ROBOTO-REGULAR.TTF" );
        selectedNames = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem( int i ) {
        return items.get( i );
    }

    @Override
    public long getItemId( int i ) {
        return i;
    }

    /**
     * The adapter contract needs view types from 0 to getViewTypeCount() - 1, so with a count of
     * 2, every itemType must be 0 or 1.
     */
    @Override
    public int getItemViewType( int position ) {
        return items.get( position ).itemType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView( final int position, View view, ViewGroup viewGroup ) {
        final InvoiceItem item = items.get( position );
        final int type = item.itemType;
        // mode is set before any binding, so every branch below reads this item's own type.
        mode = item.type;
        Log.e( "item adapter data", type + "  "  + position  );
        ItemViewHolder holder;
        // The list view hands back only views of the same getItemViewType. A recycled view's tag
        // therefore already holds the fields this row type needs.
        if( view == null ) {
            holder = new ItemViewHolder();
            // Header rows look up only the title and star views, and item rows only the item
            // views. The other holder fields stay null for that row.
            if( type == 0 ){
                view = inflater.inflate( R.layout.list_title_child, null, false );
                holder.titleTv   = view.findViewById( R.id.title_tv );
                holder.starIv    = view.findViewById( R.id.star_iv );
                view.setTag( holder );
            }else if( type == 1 ){
                view = inflater.inflate( R.layout.item_list_child, null, false );
                holder.categoryIv = view.findViewById( R.id.category_iv );
                holder.nameTv = view.findViewById( R.id.name_tv );
                holder.descriptionTv = view.findViewById( R.id.description_tv );
                holder.amountTv = view.findViewById( R.id.amount_tv );
                holder.dateTv = view.findViewById( R.id.date_tv );
                holder.linkIv = view.findViewById( R.id.link_iv );
                holder.addIv = view.findViewById( R.id.add_iv );
                holder.attachIv = view.findViewById( R.id.attach_iv );
                view.setTag( holder );
            }
        }else{
            holder = (ItemViewHolder)view.getTag();
        }
        // The item's description feeds the date line in mode 0 and the description line in the
        // other modes. The item code is shown in parentheses after the name.
        String title = item.name;
        String description = item.code;
        String date_str = item.description;
        // Type 0 rows are section headers; other rows are laid out according to the list mode
        if( type == 0 ){
            if (!TextUtils.isEmpty(title)) {
                holder.titleTv.setText(title);
            } else {
                holder.titleTv.setText("");
            }
            // The star shows only when the title equals the localized starred string, so the match
            // follows the app's current language.
            if( context.getResources().getString( R.string.starred ).equals( title )){
                holder.starIv.setVisibility( View.VISIBLE );
            }else{
                holder.starIv.setVisibility( View.GONE );
            }
        }else {
            String imageName = item.attachment;
            String id = item.id;
            // Add icon: hidden when rows are not selectable. Otherwise modes 0 and 1 show a plain
            // add icon, and mode 2 shows a selected or unselected mark by whether selectedNames
            // holds the item's id.
            if( !selectable ) {
                holder.addIv.setVisibility( View.GONE );
            }else{
                holder.addIv.setVisibility( View.VISIBLE );
                if( mode != 2 ){
                    holder.addIv.setImageResource( R.mipmap.icon_item_add );
                }else{
                    if( selectedNames.contains( id )) {
                        holder.addIv.setImageResource( R.mipmap.icon_item_selected );
                    }else{
                        holder.addIv.setImageResource( R.mipmap.icon_item_unselected );
                    }
                }
            }
            holder.nameTv.setTypeface(typeface);
            holder.amountTv.setTypeface(typeface);
            // A code adds a parenthesised suffix, e.g. name "Desk" with code "D1" shows "Desk
            // (D1)". In mode 2 this text is later replaced by the date range.
            if(!TextUtils.isEmpty(description)){
                holder.nameTv.setText(title + " (" + description + ")");
            } else {
                holder.nameTv.setText(title);
            }
            // unitPrice is used only in mode 0; date0 serves as the start date in modes 1 and 2.
            double amount = item.unitPrice;
            long startDate = item.date0;
            if ( mode == 0 ) {

                // Rounding mode 4 is ROUND_HALF_UP, applied to the shortest decimal form of the
                // double. For example, 2.675 becomes "2.68".
                String amount_str = BigDecimal.valueOf( amount ).setScale( 2, BigDecimal.ROUND_HALF_UP ).toEngineeringString();
                CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amount_str, holder.amountTv);
                // Mode 0 hides the link and attach icons and clears the description line; the
                // item's description goes to the date line instead.
                holder.linkIv.setVisibility(View.GONE);
                holder.attachIv.setVisibility(View.GONE);
                holder.descriptionTv.setText("");
                if(!TextUtils.isEmpty(date_str)){
                    holder.dateTv.setText(date_str);
                }else{
                    CommonUtils.setTextFromResource(context, R.string.no_description, holder.dateTv);
                }
                // The cropped image is decoded only when its file exists. A missing name or file
                // falls back to the default item icon, so a recycled row does not keep another
                // item's bitmap.
                if( !TextUtils.isEmpty( imageName )){
                    String imagePath = StringAndPrefsUtils.appendFour( new StringBuilder(), basePath, "/Image/crop/", imageName, ".jpg" );
                    if( CommonUtils.fileExists( imagePath )){
                        Bitmap myBitmap = BitmapFactory.decodeFile( imagePath );
                        holder.categoryIv.setImageBitmap( myBitmap );
                    }else{
                        holder.categoryIv.setImageResource( R.mipmap.icon_item );
                    }
                }else{
                    holder.categoryIv.setImageResource( R.mipmap.icon_item );
                }
            }else if( mode == 1 ){
                double tax = item.expenseAmount;
                // Same two-place half-up rounding as mode 0, applied to expenseAmount; for example
                // 12.5 shows as "12.50".
                String amount_str = BigDecimal.valueOf( tax ).setScale( 2, BigDecimal.ROUND_HALF_UP ).toEngineeringString();
                CommonUtils.appendAndSetText(new StringBuilder(), MyApplication.currencySymbol, amount_str, holder.amountTv);
                int category = item.categoryIcon;
                // categoryIcon indexes the category_icon array; getResourceId returns the given
                // default when that entry holds no resource.
                holder.categoryIv.setImageResource( categoryIcons.getResourceId( category, 17 ));
                holder.linkIv.setVisibility( View.GONE );
                // An existing cropped file only turns on a marker icon here; the image itself is
                // not decoded.
                if( !TextUtils.isEmpty( imageName )){
                    String categoryImage = StringAndPrefsUtils.appendFour( new StringBuilder(), basePath, "/Image/crop/", imageName, ".jpg" );
                    if( CommonUtils.fileExists( categoryImage )){
                        holder.attachIv.setVisibility( View.VISIBLE );
                        holder.attachIv.setImageResource( R.mipmap.item_photo );
                    }else{
                        holder.attachIv.setVisibility( View.GONE );
                    }
                }else{
                    holder.attachIv.setVisibility( View.GONE );
                }

                holder.dateTv.setText( AppUtils.formatMediumDateAlt( startDate ));

                if(!TextUtils.isEmpty(date_str)){
                    holder.descriptionTv.setText(date_str);
                }else{
                    CommonUtils.setTextFromResource( context, R.string.no_description, holder.descriptionTv );
                }
            }else {
                String photoName = item.clientAvatar;
                String dateRange = item.clientName;
                if(!TextUtils.isEmpty(date_str)){
                    holder.descriptionTv.setText(date_str);
                }else{
                    CommonUtils.setTextFromResource(context, R.string.no_description, holder.descriptionTv );
                }

                // In this mode the date line shows the item's clientName, and the description line
                // shows the item's description.
                holder.dateTv.setText( dateRange );
                int dateType = item.timeIsAllDay;
                long endDate = item.date1;
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis( startDate );
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis( endDate );
                // Date type 0 shows hours and minutes, otherwise the number of days (inclusive)
                if( dateType == 0 ) {
                    // Example: a 5,400,000 ms span gives diffHours 1 and diffMinutes (5,400,000 -
                    // 3,600,000) / 60,000 = 30, shown as hours then minutes. An exact 2 hours
                    // gives minutes 0, so only the hour part shows. Seconds are dropped.
                    long diff = endDate - startDate;
                    int diffHours  = (int)( diff / (60 * 60 * 1000));
                    int diffMinutes = (int)( diff - diffHours * 60 * 60 * 1000 ) / ( 60 * 1000 );
                    if( diffMinutes > 0 ) {
                        holder.amountTv.setText( diffHours + context.getResources().getString( R.string.type_hour )
                                + " " + diffMinutes + context.getResources().getString( R.string.type_minute ));
                    }else{
                        holder.amountTv.setText(diffHours + context.getResources().getString( R.string.type_hour ));
                    }
                }else {
                    // The calendars return the milliseconds they were set to, so this counts whole
                    // 24-hour spans of elapsed time, not calendar dates, then adds one. Start
                    // equal to end gives 1, and an end 36 hours later gives 1 + 1 = 2.
                    int diff = (int)( (endCal.getTimeInMillis() - startCal.getTimeInMillis())/( 24*60*60*1000L ) + 1L );
                    holder.amountTv.setText( diff + " " + context.getResources().getString( R.string.days ));
                }
                // The range text, built with the same dateType, replaces the name line set
                // earlier.
                String rangeStr = AppUtils.formatDateRange( startDate, endDate, dateType );
                holder.nameTv.setText( rangeStr );
                // billed takes precedence over estimated when both are true; with neither, the
                // link icon is hidden.
                if( item.billed ){
                    holder.linkIv.setVisibility( View.VISIBLE );
                    holder.linkIv.setImageResource( R.mipmap.item_billed );
                }else if ( item.estimated ){
                    holder.linkIv.setVisibility( View.VISIBLE );
                    holder.linkIv.setImageResource( R.mipmap.item_estimate );
                }else {
                    holder.linkIv.setVisibility(View.GONE);
                }
                if( !TextUtils.isEmpty( imageName )){
                    // The attachment check in this mode looks for a _s.jpg name, while the avatar
                    // below uses .jpg.
                    String checkPath = StringAndPrefsUtils.appendFour( new StringBuilder(), basePath, "/Image/crop/", imageName, "_s.jpg" );
                    if( CommonUtils.fileExists( checkPath )){
                        holder.attachIv.setVisibility( View.VISIBLE );
                        holder.attachIv.setImageResource( R.mipmap.item_photo );
                    }else{
                        holder.attachIv.setVisibility( View.GONE );
                    }
                }else{
                    holder.attachIv.setVisibility( View.GONE );
                }
                // clientAvatar names the avatar image; when the name is empty or the file does not
                // exist, the default profile icon is shown.
                if( !TextUtils.isEmpty( photoName )){
                    String imagePath = StringAndPrefsUtils.appendFour( new StringBuilder(), basePath, "/Image/crop/", photoName, ".jpg" );
                    if( CommonUtils.fileExists( imagePath )){
                        Bitmap myBitmap = BitmapFactory.decodeFile( imagePath );
                        holder.categoryIv.setImageBitmap( myBitmap );
                    }else{
                        holder.categoryIv.setImageResource( R.mipmap.icon_profile );
                    }
                }else {
                    holder.categoryIv.setImageResource( R.mipmap.icon_profile );
                }
            }
        }
        return view;
    }

    /**
     * Kept in the row's tag so recycled rows skip findViewById. Header rows fill only titleTv and
     * starIv, and item rows only the other fields.
     */
    public final class ItemViewHolder {
        public CircleImageView categoryIv;
        public ImageView linkIv;
        public ImageView starIv;
        public ImageView addIv;
        public ImageView attachIv;
        public TextView nameTv;
        public TextView descriptionTv;
        public TextView amountTv;
        public TextView dateTv;
        public TextView titleTv;
    }
}
