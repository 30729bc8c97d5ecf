/*
 * Shows a saved attachment image full-screen and lets the user ask the caller to delete it.
 * onCreate turns the "attachment" extra into a file path under the app storage directory and
 * displays that file. The options menu either closes the screen plainly or closes it with
 * RESULT_OK, leaving the actual deletion to whoever started it.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.invoice.draw.CommonUtils;
import app.list.PasswordLockActivity;
import app.util.AppUtils;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

public class AttachmentActivityTab extends PasswordLockActivity {

  public ImageView imageView;
  public String storagePath;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_attachment);
    setDialogSize();
    Intent intent = getIntent();
    String fileName = intent.getStringExtra("attachment");
    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
    appBarLayout.setVisibility(View.VISIBLE);
    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    imageView = (ImageView) findViewById(R.id.iv);
    storagePath = AppUtils.getStorageDirPath(this);
    // With no attachment name there is nothing to show, so the screen closes at once.
    if (TextUtils.isEmpty(fileName)) {
      finish();
    } else {
      // The extra holds only the bare name, without folder or extension, so a name "abc" resolves
      // to <storage dir>/Image/crop/abc.jpg.
      final String imagePath = storagePath + "/Image/crop/" + fileName + ".jpg";
      if (CommonUtils.fileExists(imagePath)) {
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        imageView.setImageBitmap(bm);
      } else {
        Toast.makeText(this, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_delete, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    // Delete only reports RESULT_OK without any data; no file is removed here.
    case R.id.delete:
      setResult(RESULT_OK);
      finish();
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

}
