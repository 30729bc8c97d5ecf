/*
 * Shows a single image file full-screen from the "path" extra; both the close icon and any options
 * item end the screen.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.invoice.draw.CommonUtils;
import app.list.PasswordLockActivity;
import com.elnovel.invoicepro.a.R;

public class ImageActivityTab extends PasswordLockActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_image_page);
    setDialogSize();
    Intent intent = getIntent();
    String path = intent.getStringExtra("path");
    ImageView imageView = (ImageView) findViewById(R.id.iv);
    // Shows the bar that holds the close icon.
    RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.appbar);
    relativeLayout.setVisibility(View.VISIBLE);
    ImageView closeIv = (ImageView) findViewById(R.id.close_iv);
    closeIv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // A missing path, a missing file and a file that cannot be decoded as a bitmap all lead to the
    // same "no file" toast, and the screen stays open showing nothing.
    if (!TextUtils.isEmpty(path) && CommonUtils.fileExists(path)) {
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      if (bitmap != null) {
        imageView.setImageBitmap(bitmap);
      } else {
        Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Every options item, including the up arrow, simply closes the viewer.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    finish();
    return super.onOptionsItemSelected(item);
  }
}
