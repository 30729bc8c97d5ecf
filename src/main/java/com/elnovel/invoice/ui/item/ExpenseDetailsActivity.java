package com.elnovel.invoice.ui.item;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import download.ImageDownloader;
import app.invoice.draw.CommonUtils;
import app.invoice.listeners.ExpenseDetailsImageLoader;
import app.util.AppUtils;

/**
 * Expense Details page
 * This activity displays the details of a specific expense, including information
 * such as the category icon, name, amount, tax, date, description, and attached image.
 * It also allows users to edit the expense details or view the attached image in full detail.
 */
public class ExpenseDetailsActivity extends BaseActivity {
 
    public String dataId;
    public String categoryName;
    public String itemName, description, attachment;
    public String storagePath;
    public long date;
    public int starred = 0;
    /**
     * Used when no category row is found for the expense.
     */
    public int categoryIconIndex = 17;
    public double amount, tax;
    public CircleImageView categoryIcon;
    public app.invoice.InvoiceDao database;
    public ImageView starredIcon, attachIcon;
    public TextView nameText, amountText, categoryText, dateText, taxText, descriptionText;
 
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handle result from the NewExpenseActivity after editing expense details
        if (856 == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        int layoutId = R.layout.activity_expense_detail;
        setContentView(layoutId);
        
        // Retrieving the data passed from the previous activity
        Intent intent = getIntent();
        if (intent != null) {
            // Without a "data_id" extra nothing is loaded and the views keep their layout
            // defaults.
            dataId = intent.getStringExtra("data_id");
        }
        
        // Initialize database and storage path
        database = new app.invoice.InvoiceDao(this);
        storagePath = AppUtils.getStorageDirPath(this);
        
        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.expense_details);
        
        // Reference the UI components
        categoryIcon = (CircleImageView) findViewById(R.id.category_iv);
        nameText = (TextView) findViewById(R.id.name_tv);
        starredIcon = (ImageView) findViewById(R.id.starred_iv);
        amountText = (TextView) findViewById(R.id.amount_tv);
        categoryText = (TextView) findViewById(R.id.category_tv);
        dateText = (TextView) findViewById(R.id.date_tv);
        taxText = (TextView) findViewById(R.id.tax_tv);
        attachIcon = (ImageView) findViewById(R.id.attach_iv);
        descriptionText = (TextView) findViewById(R.id.description_tv);
        
        // Setup the click listener for the attachment layout
        RelativeLayout attachmentLayout = (RelativeLayout) findViewById(R.id.attachment_rl);
        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full image opens only once the local file exists; while a download is
                // pending, a tap does nothing.
                if (!TextUtils.isEmpty(attachment)) {
                    // Build the path to the attached image
                    String imagePath = storagePath + "/Image/crop/" + attachment + ".jpg";
                    
                    // Check if the image file exists
                    if (CommonUtils.fileExists(imagePath)) {
                        // Create an intent to open the ImageActivity and pass the image path
                        Intent imageIntent = new Intent(ExpenseDetailsActivity.this, ImageActivity.class);
                        imageIntent.putExtra("path", imagePath);
                        ExpenseDetailsActivity.this.startActivity(imageIntent);
                    }
                }
            }
        });
        
        // If dataId is not empty, retrieve details from the database
        if (!TextUtils.isEmpty(dataId)) {
            // Only the first row is used. With zero rows the fields keep their defaults and no
            // view is filled, but the cursor is still closed below.
            Cursor cursor = database.queryItem(dataId);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                date = cursor.getLong(cursor.getColumnIndex("data_date0"));
                itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
                description = cursor.getString(cursor.getColumnIndex("data_description"));
                attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                starred = cursor.getInt(cursor.getColumnIndex("data_starred"));
                String categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                
                // Retrieve category details from the database
                Cursor categoryCursor = database.queryCategory(categoryId, MyApplication.userId);
                if (categoryCursor.getCount() > 0) {
                    categoryIconIndex = app.invoice.AppUtils.getIntColumn(categoryCursor, "c_icon");
                    categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("c_name"));
                }
                categoryCursor.close();
                
                // Set the category icon
                TypedArray categoryIconsArray = getResources().obtainTypedArray(R.array.category_icon);
                // The second argument is returned when the entry at the index is not a resource.
                int categoryIconResource = categoryIconsArray.getResourceId(categoryIconIndex, 17);
                categoryIconsArray.recycle();
                categoryIcon.setImageResource(categoryIconResource);
                
                // Set the expense details to the respective UI components
                nameText.setText(itemName);
                
                // The currency symbol goes first; AppUtils appends the formatted amount and
                // writes it to the view.
                StringBuilder amountBuilder = new StringBuilder();
                amountBuilder.append(MyApplication.currencySymbol);
                app.invoice.AppUtils.appendFormattedDoubleToView(amount, amountBuilder, amountText);
                
                StringBuilder taxBuilder = new StringBuilder();
                taxBuilder.append(MyApplication.currencySymbol);
                app.invoice.AppUtils.appendFormattedDoubleToView(tax, taxBuilder, taxText);
                
                dateText.setText(AppUtils.formatMediumDateAlt(date));
                descriptionText.setText(description);
                categoryText.setText(categoryName);
                
                // Show or hide the starred icon based on the starred status
                if (starred == 1) {
                    starredIcon.setVisibility(View.VISIBLE);
                } else {
                    starredIcon.setVisibility(View.GONE);
                }
                
                // Load the attached image if available
                if (!TextUtils.isEmpty(attachment)) {
                    // downloadPath is the folder and imagePath the file inside it, e.g.
                    // "<storage>/Image/crop" and "<storage>/Image/crop/abc.jpg".
                    String downloadPath = storagePath + "/Image/crop";
                    String imagePath = storagePath + "/Image/crop/" + attachment + ".jpg";
                    
                    // Check if the image file exists
                    if (CommonUtils.fileExists(imagePath)) {
                        Bitmap previewImage = BitmapFactory.decodeFile(imagePath);
                        attachIcon.setImageBitmap(previewImage);
                    } else {
                        // Otherwise fetch the image and its "_s" variant into the crop folder
                        ImageDownloader imageDownloader = new ImageDownloader(this);
                        StringBuilder downloadFileName = new StringBuilder();
                        downloadFileName.append(attachment);
                        downloadFileName.append(".jpg");
                        StringBuilder imageUrl = new StringBuilder();
                        imageUrl.append(attachment);
                        imageUrl.append(".jpg");
                        // Only the full-size download gets a callback, given imagePath; the "_s"
                        // download passes null, so nothing waits on it.
                        ExpenseDetailsImageLoader imageLoader = new ExpenseDetailsImageLoader(this, imagePath);
                        imageDownloader.download(downloadPath, downloadFileName.toString(), imageUrl.toString(), imageLoader);
                        
                        StringBuilder smallImageFileName = new StringBuilder();
                        smallImageFileName.append(attachment);
                        smallImageFileName.append("_s.jpg");
                        StringBuilder smallImageUrl = new StringBuilder();
                        smallImageUrl.append(attachment);
                        smallImageUrl.append("_s.jpg");
                        imageDownloader.download(downloadPath, smallImageFileName.toString(), smallImageUrl.toString(), null);
                    }
                }
            }
            cursor.close();
        }
    }
 
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        int menuId = R.menu.menu_edit;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.edit) {
                // Create an intent to open the NewExpenseActivity for editing the expense details
                Intent editIntent = new Intent(this, NewExpenseActivity.class);
                // The expense is handed to the edit screen under "item_id".
                editIntent.putExtra("isEdit", true);
                editIntent.putExtra("item_id", dataId);
                // Must match the 856 checked in onActivityResult.
                startActivityForResult(editIntent, 856);
            }
        } else {
            // Handle the home button press to finish the activity
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
 
}
