/*
 * Shows the photo files whose paths arrive in the "photos" extra in a swipeable pager, starting at
 * the "index" extra. The menu's delete item removes the shown photo's path from the list and
 * deletes its file, then keeps the pager on a valid page; deleting the last photo returns at once.
 * Home or back returns the remaining list as "paths" only after at least one delete has set
 * resultCode to RESULT_OK.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoicepro.a.R;

import app.adapter.StartPageAdapter;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity {
    public StartPageAdapter adapter;
    public ViewPager viewPager;
    public TextView titleTv;
    public ArrayList<String> photoPaths;
    /**
     * -1 when no "index" extra was given; after a delete it holds the page to show next.
     */
    public int currentIndex;
    /**
     * Becomes RESULT_OK after the first delete; until then, leaving sets no result.
     */
    public int resultCode = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preciew);
        Intent intent = getIntent();
        photoPaths = intent.getStringArrayListExtra("photos");
        currentIndex = intent.getIntExtra("index", -1);
        getSupportActionBar().setTitle(R.string.preview);
        viewPager = findViewById(R.id.viewPager);
        titleTv = findViewById(R.id.title_tv);
        adapter = new StartPageAdapter(this);
        adapter.setItems(photoPaths);
        viewPager.setAdapter(adapter);
        // An index of -1 or an empty list leaves the pager on its first page.
        if (currentIndex >= 0 && photoPaths.size() > 0) {
            viewPager.setCurrentItem(currentIndex);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The title is a 1-based position, for example "1/3" on page 0 of three photos,
                // and is updated while the pager scrolls.
                titleTv.setText((position + 1) + "/" + photoPaths.size());
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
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
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("paths", photoPaths);
                    setResult(resultCode, intent);
                }
                finish();
                break;
            case R.id.delete:
                int currentItem = viewPager.getCurrentItem();
                // The path is read before it is removed so its file can still be deleted
                // afterwards.
                String path = photoPaths.get(currentItem);
                photoPaths.remove(currentItem);
                // The path leaves the list whether or not its file still exists on disk.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                resultCode = RESULT_OK;
                if (photoPaths.size() > 0){
                    // currentIndex takes the deleted photo's page; it only steps back when it points
                    // past the shortened list, keeping it a valid page.
                    currentIndex = currentItem;
                    // Example: with three photos, deleting the last one (index 2) leaves two, so
                    // index 2 is now past the end and steps back to 1.
                    if (currentIndex >= photoPaths.size()) currentIndex --;
                    adapter.setItems(photoPaths);
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentIndex);
                } else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("paths", photoPaths);
                    setResult(resultCode, intent);
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the shortened list only if a delete happened; otherwise the caller gets no
        // result data.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("paths", photoPaths);
                setResult(resultCode, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
