/*
 * Shows one expense record in a fragment. onCreate reads the record id and back-button flag from
 * the arguments and opens the database. onCreateView binds the views, wires the edit, back and
 * attachment handlers, then calls loadExpense to fill them from the expense row and its category
 * row. Editing starts another activity with request code 856: an OK result reloads the record,
 * while result 888 removes this fragment. The attachment image is read from the crop folder under
 * the app storage directory, or downloaded into it when absent.
 */
package app.expense;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import app.list.NoClickFragment;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.item.ImageActivityTab;
import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.util.Objects;

public final class ExpenseDetailFragment extends NoClickFragment {
   public TextView editView;
   public TextView amountView;
   /**
    * Position in the category_icon array; it keeps this starting value when no category row is
    * found for the expense.
    */
   public int iconIndex = 17;
   public String dataId;
   public TextView nameView;
   public ImageView starredView;
   public Context context;
   public CircleImageView iv;
   public double amount;
   public TextView categoryView;
   public String categoryName;
   public TextView tax;
   public app.invoice.InvoiceDao database;
   public long date;
   public TextView dateV;
   public double taxAmount;
   public ImageView attachView;
   public RelativeLayout rv;
   public String des;
   public String appDir;
   public String itemName;
   public String attachName;
   public TextView descriptionV;
   public ImageView backV;
   public boolean showBack = false;

   /**
    * Copied from data_starred; only 1 shows the star marker, and any other value hides it.
    */
   public int starred = 0;

   /**
    * Reads the expense with the given id and fills every bound view, so onCreateView must have run
    * first. If no row matches, the views are left as they were and only the cursor is closed. The
    * category comes from a second query keyed by the row's category id and the current user. If
    * that query is empty, iconIndex and categoryName keep their previous values.
    */
   public final void loadExpense(String id) {
      Cursor cursor = this.database.queryItem(id);
      if (cursor.getCount() > 0) {
         cursor.moveToFirst();
         this.date = cursor.getLong(cursor.getColumnIndex("data_date0"));
         this.itemName = cursor.getString(cursor.getColumnIndex("item_name"));
         this.taxAmount = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
         this.des = cursor.getString(cursor.getColumnIndex("data_description"));
         this.attachName = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
         this.starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
         String categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
         this.amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
         Cursor categoryCursor = this.database.queryCategory(categoryId, MyApplication.userId);
         if (categoryCursor.getCount() > 0) {
            this.iconIndex = app.invoice.AppUtils.getIntColumn(categoryCursor, "c_icon");
            this.categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
         }

         categoryCursor.close();
         // The TypedArray is recycled once the resource id is taken; 17 is the value getResourceId
         // returns when that position holds no resource.
         TypedArray icons = this.getResources().obtainTypedArray(R.array.category_icon);
         this.iv.setImageResource(icons.getResourceId(this.iconIndex, 17));
         icons.recycle();
         this.nameView.setText(this.itemName);
         // Amount and tax are each shown as the currency symbol followed by the helper's
         // formatting of the double.
         StringBuilder amountText = new StringBuilder().append(MyApplication.currencySymbol);
         app.invoice.AppUtils.appendFormattedDoubleToView(this.amount, amountText, this.amountView);
         StringBuilder taxText = new StringBuilder().append(MyApplication.currencySymbol);
         app.invoice.AppUtils.appendFormattedDoubleToView(this.taxAmount, taxText, this.tax);
         this.dateV.setText(AppUtils.formatMediumDateAlt(this.date));
         this.descriptionV.setText(this.des);
         this.categoryView.setText(this.categoryName);
         if (this.starred == 1) {
            this.starredView.setVisibility(View.VISIBLE);
         } else {
            this.starredView.setVisibility(View.GONE);
         }

         // A null or empty attachment name skips all image work, leaving the attachment view
         // unchanged.
         if (!TextUtils.isEmpty(this.attachName)) {
            String cropDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.appDir, "/Image/crop");
            // The same file path is used for the local check, the decode here and the decode in
            // the download callback.
            final String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(this.appDir).append("/Image/crop/"), this.attachName, ".jpg");
            if (CommonUtils.fileExists(path)) {
               Bitmap bitmap = BitmapFactory.decodeFile(path);
               this.attachView.setImageBitmap(bitmap);
            } else {
               // Fetch the attachment and its thumbnail when they are not stored locally
               ImageDownloader downloader = new ImageDownloader(this.context);
               // Only the full image gets a callback, which decodes the finished file at path into
               // the attachment view; the "_s" thumbnail at 136 is fetched without one.
               downloader.download(cropDir, app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, ".jpg"), app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, ".jpg"), new ImageDownloader.ImageLoadCallback() {
                  @Override
                  public final void onLoaded() {
                     Bitmap bitmap = BitmapFactory.decodeFile(path);
                     ExpenseDetailFragment.this.attachView.setImageBitmap(bitmap);
                  }
               });
               downloader.download(cropDir, app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, "_s.jpg"), app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.attachName, "_s.jpg"), (ImageDownloader.ImageLoadCallback)null);
            }
         }
      }

      cursor.close();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 856 matches the edit button's request, so an OK result means the record may have changed
      // and it is read again.
      if (requestCode == 856) {
         android.app.Activity activity = this.getActivity();
         if (resultCode == activity.RESULT_OK) {
            this.loadExpense(this.dataId);
         } else if (resultCode == 888) {
            androidx.fragment.app.FragmentManager fragmentManager = this.getFragmentManager();
            // Throws if the fragment is no longer attached to a manager, before any transaction is
            // built.
            Objects.requireNonNull(fragmentManager);
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
         }
      }

   }

   /**
    * The context stored here is needed by onCreate to build the database and storage path; the
    * fragment lifecycle calls onAttach before onCreate.
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      this.context = context;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // With no arguments, dataId stays null and onCreateView loads nothing; when "show_back" is
      // absent, showBack keeps false.
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         this.dataId = arguments.getString("data_id");
         if (arguments.containsKey("show_back")) {
            this.showBack = arguments.getBoolean("show_back");
         }
      }

      this.database = new app.invoice.InvoiceDao(this.context);
      this.appDir = AppUtils.getStorageDirPath(this.context);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated against the container without attaching, so the layout parameters from the XML
      // root are applied.
      View view = inflater.inflate(R.layout.fragment_expense_detail, container, false);
      this.iv = (CircleImageView)view.findViewById(R.id.category_iv);
      this.nameView = (TextView)view.findViewById(R.id.name_tv);
      this.starredView = (ImageView)view.findViewById(R.id.starred_iv);
      this.amountView = (TextView)view.findViewById(R.id.amount_tv);
      this.categoryView = (TextView)view.findViewById(R.id.category_tv);
      this.dateV = (TextView)view.findViewById(R.id.date_tv);
      this.tax = (TextView)view.findViewById(R.id.tax_tv);
      this.attachView = (ImageView)view.findViewById(R.id.attach_iv);
      this.descriptionV = (TextView)view.findViewById(R.id.description_tv);
      this.rv = (RelativeLayout)view.findViewById(R.id.attachment_rl);
      this.editView = (TextView)view.findViewById(R.id.edit_tv);
      // The edit label is always made visible, while the back arrow is shown and wired only when
      // showBack is set.
      this.editView.setVisibility(View.VISIBLE);
      this.backV = (ImageView)view.findViewById(R.id.back_iv);
      if (this.showBack) {
         this.backV.setVisibility(View.VISIBLE);
         // Pressing back removes this fragment in a new transaction.
         this.backV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               androidx.fragment.app.FragmentManager fragmentManager = ExpenseDetailFragment.this.getFragmentManager();
               androidx.fragment.app.FragmentTransaction transaction = app.outline.StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
               transaction.remove(ExpenseDetailFragment.this);
               transaction.commit();
            }
         });
      }

      // Opens the editor in edit mode for this record, using request code 856, which
      // onActivityResult checks.
      this.editView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            Intent intent = new Intent(ExpenseDetailFragment.this.context, NewExpenseActivityTab.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("item_id", ExpenseDetailFragment.this.dataId);
            ExpenseDetailFragment.this.startActivityForResult(intent, 856);
         }
      });
      // Tapping the attachment area opens the full-screen image only when the file already exists
      // locally; otherwise the tap does nothing.
      this.rv.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            if (!TextUtils.isEmpty(ExpenseDetailFragment.this.attachName)) {
               String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(ExpenseDetailFragment.this.appDir).append("/Image/crop/"), ExpenseDetailFragment.this.attachName, ".jpg");
               if (CommonUtils.fileExists(path)) {
                  Intent intent = new Intent(ExpenseDetailFragment.this.context, ImageActivityTab.class);
                  intent.putExtra("path", path);
                  ExpenseDetailFragment.this.startActivity(intent);
               }
            }

         }
      });
      // Loading is skipped for a null or empty id, so the views keep their layout defaults.
      if (!TextUtils.isEmpty(this.dataId)) {
         this.loadExpense(this.dataId);
      }

      return view;
   }
}
