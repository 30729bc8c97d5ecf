/*
 * Signature pad that shows a saved signature and returns either a newly drawn one or the existing
 * one to its caller. The id to load comes from the "sign_id" extra, or else from the default
 * design JSON. That id maps to <storage>/Image/signature/<id>.png. Saving a new drawing always
 * writes a fresh UUID-named PNG and returns its file Uri plus the id. If nothing was drawn, the
 * loaded signature is returned, or result code 888 if none is loaded.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.login.SecurityRestartActivityTab;
import com.elnovel.invoice.view.sginature.LinePathView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import base.BaseActivity;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class SignatureActivityTab extends BaseActivity {

    /**
     * signId and signFilePath describe the signature that was loaded, if any. Clear resets
     * signFilePath so that a save without drawing reports no signature.
     */
    public String signId, signFilePath, signDir, basePath;
    public LinePathView signView;
    public InvoiceDao database;

    @Override
    public final Resources getResources() {
        Resources res = super.getResources();

        // Same font-scale reset as the sign-up screen: any non-default scale is replaced by the
        // default configuration before the resources are used.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        int screenLength = AppUtils.getScreenHeight(this);
        int screenWidth = AppUtils.getScreenWidth(this);
        // The width comes from the shorter screen side, and the height fills the screen. For
        // example, with a 1080 x 2340 screen: 0.9 * 1080 = 972, and 972 / 1.4 = 694.28, so the
        // width is 694.
        int displayWidth = (int) (0.9 * Math.min(screenLength, screenWidth));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = (int) (displayWidth / 1.4);
        this.getWindow().setAttributes(lp);
        // A sign_id passed by the caller takes priority; otherwise the id is read from the
        // "sign_id" key of the JSON that getDefaultDesign returns.
        signId = getIntent().getStringExtra("sign_id");
        basePath = AppUtils.getStorageDirPath(this);
        // Every signature file lives in this folder as <id>.png. New saves go here too.
        signDir = basePath + "/Image/signature";
        database = new InvoiceDao(this);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.add_signature);
        signView = (LinePathView) findViewById(R.id.sign_view);
        if (!TextUtils.isEmpty(signId)) {
            signFilePath = basePath + "/Image/signature/" + signId + ".png";
            // decodeFile returns null when the file is missing or unreadable, and the pad then
            // stays blank. signFilePath is still set, though, so an untouched save returns this
            // path.
            Bitmap bitmap = BitmapFactory.decodeFile(signFilePath);
            if (bitmap != null) {
                signView.setSignature(bitmap);
            }
        } else {
            String bizData = database.getDefaultDesign(MyApplication.userId);
            if (!TextUtils.isEmpty(bizData)) {
                try {
                    JSONObject jsonObject = new JSONObject(bizData);
                    // optString returns an empty string when the key is absent, which the empty
                    // check below treats as having no signature.
                    signId = jsonObject.optString("sign_id");
                    Bitmap bitmap = null;
                    if (!TextUtils.isEmpty(signId)) {
                        signFilePath = basePath + "/Image/signature/" + signId + ".png";
                        bitmap = BitmapFactory.decodeFile(signFilePath);
                    }
                    if (bitmap != null) {
                        signView.setSignature(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                // getTouched is true once the user has drawn. The drawing is then saved under a
                // new random UUID, so an existing signature file is never overwritten.
                if (signView.getTouched()) {
                    try {
                        File saveFile = new File(signDir);
                        if (!saveFile.exists()) {
                            saveFile.mkdirs();
                        }
                        String fileName = UUID.randomUUID().toString();
                        saveFile = new File(saveFile, fileName + ".png");
                        String filename = saveFile.getPath();
                        signView.save(filename);
                        Intent intent = new Intent();
                        File file = new File(filename);
                        // The caller receives the file Uri as data and the bare UUID, without
                        // .png, as the "id" extra.
                        intent.setData(Uri.fromFile(file));
                        intent.putExtra("id", fileName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.signature_save_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Nothing was drawn, so the previously loaded file and id are returned
                    // unchanged. signFilePath is null if no signature was loaded or if Clear was
                    // used, and the caller then gets code 888 with no data.
                    if (signFilePath != null) {
                        File file = new File(signFilePath);
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(file));
                        intent.putExtra("id", signId);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        setResult(888);
                    }
                    finish();
                }
                break;
            case R.id.clear:
                signView.clear();
                // Clearing forgets the loaded file, so a later save without drawing returns 888
                // instead of the old signature.
                signFilePath = null;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // Same lock check as on other screens: with the flag set and a lock password stored, the
        // flag is cleared and the lock screen opens.
        if (MyApplication.needsPasswordCheck) {
            SharedPreferences prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
            if (!TextUtils.isEmpty(prefs.getString("password", null))) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(this, SecurityRestartActivityTab.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

    }
}
