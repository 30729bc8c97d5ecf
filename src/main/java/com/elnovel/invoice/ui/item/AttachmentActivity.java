package com.elnovel.invoice.ui.item;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;
import com.elnovel.invoicepro.a.R;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

/**
 * Attachment preview Activity.
 * Shows the attached image; the delete menu item returns RESULT_OK to the caller.
 */
public class AttachmentActivity extends BaseActivity {
 
    /**
     * Shown image; stays empty when the file is missing.
     */
    public ImageView previewView;
    public String storagePath;
 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = R.layout.activity_attachment;
        setContentView(layoutId);
        
        // Retrieve the attachment ID from the intent
        String attachmentId = getIntent().getStringExtra("attachment");
        
        // Set up the action bar with the title
        ActionBar actionBar = getSupportActionBar();
        String previewTitle = getResources().getString(R.string.preview);
        actionBar.setTitle(previewTitle);
        
        // Initialize the ImageView and determine the storage path
        previewView = (ImageView) findViewById(R.id.iv);
        // Attachments are read from "<storage>/Image/crop/<id>.jpg"; for id "abc" that is
        // "<storage>/Image/crop/abc.jpg".
        storagePath = AppUtils.getStorageDirPath(this);
        
        // Check if the attachment ID is valid
        if (TextUtils.isEmpty(attachmentId)) {
            // A missing or empty "attachment" extra closes the screen at once, since there is
            // nothing to preview.
            finish();
        } else {
            // Construct the full path to the image file
            String imagePath = storagePath + "/Image/crop/" + attachmentId + ".jpg";
            
            // Check if the image file exists
            boolean fileExists = CommonUtils.fileExists(imagePath);
            // When the file is missing, the screen stays open with an empty preview and a toast,
            // and delete can still be chosen.
            if (fileExists) {
                // Decode the image from the file and set it to the ImageView
                Bitmap previewBitmap = BitmapFactory.decodeFile(imagePath);
                previewView.setImageBitmap(previewBitmap);
            } else {
                // Show a message if the file does not exist
                String noFileMessage = getResources().getString(R.string.no_file);
                Toast.makeText(this, noFileMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
 
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.delete) {
                // Set the result to indicate deletion and finish the activity
                byte resultOk = -1;
                setResult(resultOk);
                finish();
            }
        } else {
            // Home sets no result, so the caller sees RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
 
}
