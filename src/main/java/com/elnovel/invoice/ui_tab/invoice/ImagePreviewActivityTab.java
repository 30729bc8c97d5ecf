/*
 * Shows image file paths from the intent in a swipeable pager, starting at the given index, with a
 * page counter in the title. The delete menu item removes the current path from the list and
 * deletes its file. It then either rebinds the pager to the shorter list or, when no path remains,
 * returns the empty list and finishes. After any deletion, leaving by back or home returns the
 * remaining paths with RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.adapter.StartPageAdapter;
import app.list.PasswordLockActivity;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivityTab extends PasswordLockActivity  {
    public ViewPager viewPager;
    public TextView titleTv;
    public StartPageAdapter imageAdapter;
    public ArrayList<String> photos;
    /**
     * Starts cancelled and becomes -1, the value of RESULT_OK, on the first delete; only then do
     * exits return the paths.
     */
    public int resultCode = RESULT_CANCELED;
    /**
     * -1 when the intent has no index, which leaves the pager on its first page.
     */
    public int index;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_image_preciew);
        setDialogSize();
        Intent intent = getIntent();
        photos = intent.getStringArrayListExtra("photos");
        index = intent.getIntExtra("index", -1);
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.viewPager);
        titleTv = findViewById(R.id.title_tv);

        imageAdapter = new StartPageAdapter(this);
        imageAdapter.setItems(photos);

        viewPager.setAdapter(imageAdapter);
        // The jump is skipped for a missing index or an empty list.
        if(index >= 0 && photos.size() > 0) {
            viewPager.setCurrentItem(index);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The counter is 1-based: position 0 of 3 photos shows 1/3.
                titleTv.setText((position + 1) + "/" + photos.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("paths", photos);
                setResult(resultCode, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("paths", photos);
                    setResult(resultCode, intent);
                }
                finish();
                break;
            }
            case R.id.delete: {
                // Removes by pager position, so photos and the pager's pages must stay in the same
                // order.
                int position = viewPager.getCurrentItem();
                String path = photos.get(position);
                photos.remove(position);
                File file = new File(path);
                // A path whose file is already gone is still removed from the list.
                if (file.exists()) {
                    file.delete();
                }
                resultCode = -1;
                if (photos.size() > 0) {
                    // Index takes the deleted page and moves back only when it would point past
                    // the end. With 3 photos and index 2, one delete leaves 2 photos and index 1.
                    index = position;
                    // Deleting the last page moves back one, while a delete in the middle keeps
                    // the same index, which now shows the next photo.
                    if (index >= photos.size()) {
                        index -= 1;
                    }
                    imageAdapter.setItems(photos);
                    // Notify the pager that its data changed
                    imageAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(index);
                } else {
                    // With the last photo deleted, the empty list is returned at once with
                    // RESULT_OK and the screen closes.
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("paths", photos);
                    setResult(resultCode, intent);
                    finish();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
