/*
 * Shows one stored expense read-only: its name, amount, tax, date, description, category and
 * starred mark, plus its attachment image. onCreate looks up the row by the "data_id" extra, then
 * looks up its category for the icon and name, and fills the views in one pass. If the attachment
 * file is missing locally, it starts downloads into the crop folder, and tapping the attachment
 * row opens ImageActivityTab once the file is there. Editing goes through NewExpenseActivityTab,
 * and a successful edit closes this screen with RESULT_OK instead of refreshing it.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.expense.ExpenseImageCallback;
import app.invoice.draw.CommonUtils;
import app.list.PasswordLockActivity;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import download.ImageDownloader;

public class ExpenseDetailsActivityTab extends PasswordLockActivity {

  public app.invoice.InvoiceDao database;
  public CircleImageView categoryIcon;
  public ImageView starredIv, attachIv;
  public TextView categoryTv, amountTv, taxTv, nameTv, descriptionTv, dateTv;
  public long date;
  public String itemId, categoryName, description, attachment, itemName;
  public String storagePath;
  public double amount, tax;
  /**
   * categoryIconRes is an index into R.array.category_icon, not a resource id, and it keeps its
   * default when no category row is found.
   */
  public int starred = 0, categoryIconRes = 17;

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 856 is the request code of the edit screen below; passing RESULT_OK on tells this screen's
    // own caller that the edit succeeded.
    if (requestCode == 856) {
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK);
        finish();
      }
    }

  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_expense_detail);
    Intent intent = getIntent();
    if (intent != null) {
      itemId = intent.getStringExtra("data_id");
    }
    database = new app.invoice.InvoiceDao(this);
    storagePath = AppUtils.getStorageDirPath(this);
    setDialogSize();
    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
    appBarLayout.setVisibility(View.VISIBLE);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(R.string.expense_details);
    categoryIcon = (CircleImageView) findViewById(R.id.category_iv);
    nameTv = (TextView) findViewById(R.id.name_tv);
    starredIv = (ImageView) findViewById(R.id.starred_iv);
    amountTv = (TextView) findViewById(R.id.amount_tv);
    categoryTv = (TextView) findViewById(R.id.category_tv);
    dateTv = (TextView) findViewById(R.id.date_tv);
    taxTv = (TextView) findViewById(R.id.tax_tv);
    attachIv = (ImageView) findViewById(R.id.attach_iv);
    descriptionTv = (TextView) findViewById(R.id.description_tv);
    RelativeLayout attachRl = (RelativeLayout) findViewById(R.id.attachment_rl);
    attachRl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The viewer opens only for a file already on disk, so while a download is still running
        // the tap does nothing.
        if (!TextUtils.isEmpty(attachment)) {
          String imagePath = storagePath + "/Image/crop/" + attachment + ".jpg";
          if (CommonUtils.fileExists(imagePath)) {
            Intent intent = new Intent(ExpenseDetailsActivityTab.this, ImageActivityTab.class);
            intent.putExtra("path", imagePath);
            startActivity(intent);
          }
        }
      }
    });
    // Without an id, or when the query returns no row, the views keep their layout defaults.
    if (!TextUtils.isEmpty(itemId)) {
      Cursor cursor = database.queryItem(itemId);
      // Only the first row is read, and the column names must match those returned by queryItem.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        date = cursor.getLong(cursor.getColumnIndex("data_date0"));
        itemName = cursor.getString(cursor.getColumnIndex("item_name"));
        amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
        tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
        description = cursor.getString(cursor.getColumnIndex("data_description"));
        attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
        starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
        String categoryId =
            cursor.getString(cursor.getColumnIndex("item_e_category_id"));
        amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
        // The category is looked up for the current user. When it is missing, the default icon
        // index is kept and categoryName stays null, which leaves the category text empty.
        Cursor c = database.queryCategory(categoryId, MyApplication.userId);
        if (c.getCount() > 0) {
          categoryIconRes = app.invoice.AppUtils.getIntColumn(c, "c_icon");
          categoryName = c.getString(c.getColumnIndex("c_name"));
        }
        c.close();
        // getResourceId falls back to its second argument when the entry at that index is not a
        // resource, and the array must be recycled after use.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.category_icon);
        int resId = typedArray.getResourceId(categoryIconRes, 17);
        typedArray.recycle();
        categoryIcon.setImageResource(resId);
        nameTv.setText(itemName);
        // Amount and tax are both shown with the app currency symbol in front, using the shared
        // number formatting.
        app.invoice.AppUtils.appendFormattedDoubleToView(amount,
            new StringBuilder().append(MyApplication.currencySymbol), amountTv);
        app.invoice.AppUtils.appendFormattedDoubleToView(tax,
            new StringBuilder().append(MyApplication.currencySymbol), taxTv);
        dateTv.setText(AppUtils.formatMediumDateAlt(date));
        descriptionTv.setText(description);
        categoryTv.setText(categoryName);
        if (starred == 1) {
          starredIv.setVisibility(View.VISIBLE);
        } else {
          starredIv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(attachment)) {
          String cropDir = storagePath + "/Image/crop";
          String imagePath = storagePath + "/Image/crop/" + attachment + ".jpg";
          if (CommonUtils.fileExists(imagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            attachIv.setImageBitmap(bitmap);
          } else {
            // Two files are fetched: the full image, whose callback receives this activity and the
            // expected local path, and the "_s" variant, which has no callback.
            ImageDownloader imageDownloader = new ImageDownloader(this);
            imageDownloader.download(cropDir, attachment + ".jpg", attachment + ".jpg",
                new ExpenseImageCallback(this, imagePath));
            imageDownloader.download(cropDir, attachment + "_s.jpg", attachment + "_s.jpg", null);
          }
        }
      }
      cursor.close();
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.edit:
      // The edit screen gets the same id under the "item_id" key, together with an isEdit flag.
      Intent intent = new Intent(this, NewExpenseActivityTab.class);
      intent.putExtra("isEdit", true);
      intent.putExtra("item_id", itemId);
      startActivityForResult(intent, 856);
      break;
    case android.R.id.home:
      finish();
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }
}
