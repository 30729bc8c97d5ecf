/*
 * Shows one catalogue item read-only. onCreate takes the item id from the arguments, opens the
 * database and caches the host activity. onCreateView binds the views, wires the edit and
 * attachment handlers, and calls loadItem, which fills in the name, code, price, unit type, cost,
 * description and attachment image. Editing starts an activity with request code 870, and an OK
 * result reloads the item. An OK result for request code 879 clears the attachment and shows a
 * placeholder photo. Attachments come from the crop folder under the storage directory and are
 * downloaded there if missing.
 */
package app.expense;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.item.ImageActivityTab;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoicepro.a.R;

import app.list.NoClickFragment;

public final class ItemDetailFragment extends NoClickFragment {
   public ImageView attachImage;
   public RelativeLayout attachLayout;
   public String itemId;
   public TextView nameView;
   public TextView descriptionView;
   public Context context;
   public TextView itemCodeView;
   public TextView priceView;
   public TextView costView;
   public TextView unitTypeView;
   public TextView countView;
   public TextView editView;
   public androidx.fragment.app.FragmentActivity activity;
   public String appDir;
   /**
    * Starts at 0.0 so a missing row shows a zero cost rather than an unset value.
    */
   public double cost = 0.0;
   public String itemCode;
   public String unitType;
   /**
    * Starts at 0.0 for the same reason as cost.
    */
   public double unitPrice = 0.0;
   public app.invoice.InvoiceDao database;
   public String itemName;
   public String description;
   public String attachName;

   /**
    * Does nothing for a null or empty item id. Unlike the expense fragment, the views are set even
    * when no row matches, so they show the fields' previous values: null text and 0.0 amounts on a
    * first load.
    */
   public final void loadItem() {
      if (!TextUtils.isEmpty(this.itemId)) {
         Cursor cursor = this.database.queryItem(this.itemId);
         if (cursor.getCount() > 0) {
            this.itemName = app.outline.StringAndPrefsUtils.firstRowString(cursor, "item_name");
            this.unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
            this.unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
            this.cost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
            this.description = cursor.getString(cursor.getColumnIndex("data_description"));
            this.itemCode = cursor.getString(cursor.getColumnIndex("item_code"));
            this.attachName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
         }

         // The cursor is closed before the views are touched, because every value has already been
         // copied into fields.
         cursor.close();
         this.nameView.setText(this.itemName);
         this.itemCodeView.setText(this.itemCode);
         StringBuilder priceText = new StringBuilder().append(MyApplication.currencySymbol);
         app.invoice.AppUtils.appendFormattedDoubleToView(this.unitPrice, priceText, this.priceView);
         this.unitTypeView.setText(this.unitType);
         StringBuilder costText = new StringBuilder().append(MyApplication.currencySymbol);
         app.invoice.AppUtils.appendFormattedDoubleToView(this.cost, costText, this.costView);
         // The description and its counter are set only for a non-empty description. The counter
         // shows its length over a fixed 1000: a 42-character description gives "42/1000".
         if (!TextUtils.isEmpty(this.description)) {
            this.descriptionView.setText(this.description);
            TextView count = this.countView;
            StringBuilder countText = new StringBuilder();
            countText.append(this.description.length());
            countText.append("/");
            countText.append(1000);
            count.setText(countText.toString());
         }

         // Same attachment logic as the expense detail: a local file is decoded directly,
         // otherwise the full image and the "_s" thumbnail are downloaded into the crop folder.
         if (!TextUtils.isEmpty(this.attachName)) {
            String cropDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.appDir, "/Image/crop");
            final String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(this.appDir).append("/Image/crop/"), this.attachName, ".jpg");
            if (CommonUtils.fileExists(path)) {
               Bitmap bitmap = BitmapFactory.decodeFile(path);
               this.attachImage.setImageBitmap(bitmap);
            } else {
               // Fetch the attachment and its thumbnail when they are not stored locally
               ImageDownloader downloader = new ImageDownloader(this.context);
               // Only the full image's callback updates the view, once the download has written
               // the file at path.
               downloader.download(cropDir, app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, ".jpg"), app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, ".jpg"), new ImageDownloader.ImageLoadCallback() {
                  @Override
                  public final void onLoaded() {
                     Bitmap bitmap = BitmapFactory.decodeFile(path);
                     ItemDetailFragment.this.attachImage.setImageBitmap(bitmap);
                  }
               });
               downloader.download(cropDir, app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, "_s.jpg"), app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, "_s.jpg"), (ImageDownloader.ImageLoadCallback)null);
            }
         }
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Logs the request and result codes, separated by two spaces, before dispatching on them.
      StringBuilder message = new StringBuilder();
      message.append(requestCode);
      message.append("  ");
      message.append(resultCode);
      Log.e("itme detail result", message.toString());
      if (requestCode == 870) {
         // Compared against the activity cached in onCreate, so that field must be set before any
         // result arrives.
         if (resultCode == this.activity.RESULT_OK) {
            this.loadItem();
         }
      } else if (requestCode == 879) {
         // Clearing attachName also makes later taps on the attachment area do nothing, because
         // the click handler checks it first.
         if (resultCode == this.activity.RESULT_OK) {
            this.attachName = null;
            this.attachImage.setImageResource(R.mipmap.icon_log_in_photo);
         }

      }
   }

   /**
    * The context stored here is used by onCreate to build the database and storage path.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.context = context;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         this.itemId = arguments.getString("data_id");
      }

      this.database = new app.invoice.InvoiceDao(this.context);
      this.appDir = AppUtils.getStorageDirPath(this.context);
      // Cached for the RESULT_OK comparisons in onActivityResult.
      this.activity = this.getActivity();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated with a null parent, so the layout parameters of the XML root are not applied.
      View view = inflater.inflate(R.layout.activity_item_detail, (ViewGroup)null);
      this.editView = (TextView)view.findViewById(R.id.edit_tv);
      this.editView.setVisibility(View.VISIBLE);
      this.nameView = (TextView)view.findViewById(R.id.name_et);
      this.descriptionView = (TextView)view.findViewById(R.id.description_et);
      this.priceView = (TextView)view.findViewById(R.id.price_et);
      this.unitTypeView = (TextView)view.findViewById(R.id.type_et);
      this.costView = (TextView)view.findViewById(R.id.cost_et);
      this.countView = (TextView)view.findViewById(R.id.text_count_tv);
      this.itemCodeView = (TextView)view.findViewById(R.id.item_code_et);
      this.attachImage = (ImageView)view.findViewById(R.id.attach_iv);
      this.attachLayout = (RelativeLayout)view.findViewById(R.id.attach_rl);
      this.editView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            Intent intent = new Intent(ItemDetailFragment.this.context, NewItemActivityTab.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("item_id", ItemDetailFragment.this.itemId);
            ItemDetailFragment.this.startActivityForResult(intent, 870);
         }
      });
      // Opens the full-screen image only when an attachment name is set and its file already
      // exists locally.
      this.attachLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            if (!TextUtils.isEmpty(ItemDetailFragment.this.attachName)) {
               String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(ItemDetailFragment.this.appDir).append("/Image/crop/"), ItemDetailFragment.this.attachName, ".jpg");
               if (CommonUtils.fileExists(path)) {
                  Intent intent = new Intent(ItemDetailFragment.this.context, ImageActivityTab.class);
                  intent.putExtra("path", path);
                  ItemDetailFragment.this.startActivity(intent);
               }
            }

         }
      });
      // Runs on every view creation, so a recreated view is filled again from the database.
      this.loadItem();
      return view;
   }
}
