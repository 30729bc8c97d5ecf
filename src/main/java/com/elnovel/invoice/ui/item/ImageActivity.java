package com.elnovel.invoice.ui.item;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import base.BaseActivity;
import com.elnovel.invoicepro.a.R;

import java.io.File;

/**
 * Image Detail Page Activity for displaying the image file passed in the "path" extra
 */
public class ImageActivity extends BaseActivity {
 
    /**
     * Called when the activity is starting. This is where most initialization should go.
     * 
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutResId = R.layout.view_image_page;
        setContentView(layoutResId);
 
        // Retrieve the path of the image from the intent
        Intent intent = getIntent();
        // A full file path, as built by ExpenseDetailsActivity ("<storage>/Image/crop/<id>.jpg").
        String imagePath = intent.getStringExtra("path");
 
        // Initialize the ImageView
        ImageView imageView = (ImageView) findViewById(R.id.iv);
 
        // Logs "null  " when the extra is missing.
        Log.e("image path", imagePath + "  ");
 
        // Check if the image path is valid and the file exists
        if (!TextUtils.isEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            Log.e("image path exist", imageFile.exists() + "  ");
            if (imageFile.exists()) {
                // Decode the image file into a Bitmap and set it to the ImageView
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // BitmapFactory.decodeFile returns null for a file it cannot decode; that case
                // falls through to the toast.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // Returning here skips the error toast.
                    return; // Exit the method since the image is loaded successfully
                }
            }
        }
 
        // If the image path is invalid or file does not exist, show an error message
        int messageResId = R.string.no_file;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(ImageActivity.this, messageResId, duration);
        toast.show();
    }
 
    /**
     * Called when an item in the options menu is selected.
     * 
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Every item, home included, closes the screen.
        switch(itemId) {
            default:
                // Finish the activity when any menu item is selected
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
 
}
