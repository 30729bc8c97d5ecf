/*
 * Shows a signature pad, preloaded with an existing signature image when one is found, and returns
 * a file URI plus an id for the chosen signature. The image is looked up by the sign_id extra, or
 * otherwise by the sign_id field of the user's default design JSON. In both cases it is read from
 * a png named after the id in the app's signature image folder. On save, an untouched pad returns
 * the loaded file, or result code 888 when none was loaded; a drawn pad is written to a new file
 * named by a random UUID.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.sginature.LinePathView;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import androidx.appcompat.app.ActionBar;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class SignatureActivity extends BaseActivity {


    public LinePathView signView;
    public String appDir;
    public String signatureDir;
    public String signaturePath;
    public String signId;
    public InvoiceDao dataHelper;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);


        signId = getIntent().getStringExtra("sign_id");

        appDir = AppUtils.getStorageDirPath(this);

        // New signatures are saved under this folder, the same one the load paths below build by
        // hand.
        signatureDir = appDir + "/Image/"+"signature";
        dataHelper = new InvoiceDao(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.add_signature);
        signView = findViewById(R.id.sign_view);
        if (!TextUtils.isEmpty(signId)) {
            signaturePath = appDir + "/Image/signature/"
                    + signId + ".png";
            // decodeFile gives null for a missing or unreadable file, which leaves the pad blank.
            Bitmap bitmap = BitmapFactory.decodeFile(signaturePath);
            if (bitmap != null) {
                signView.setSignature(bitmap);

            }
        } else {
            String designJson = dataHelper.getDefaultDesign(MyApplication.userId);
            Log.e("designInfo", designJson+"  ");
            if (!TextUtils.isEmpty(designJson)) {

                try {
                    JSONObject designObj = new JSONObject(designJson);
                    // A design without a sign_id yields no path and no bitmap.
                    signId = designObj.optString("sign_id");

                    Bitmap bitmap = null;
                    if(!TextUtils.isEmpty(signId)){
                        signaturePath = appDir + "/Image/signature/"
                                + signId + ".png";
                        bitmap = BitmapFactory.decodeFile(signaturePath);
                    }

                    if (bitmap != null) {
                        signView.setSignature(bitmap);

                    }
                } catch (Exception e) {
                    // Malformed design JSON is logged and the pad stays blank.
                    e.printStackTrace();
                }

            }


        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_signature, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                finish();
                break;
            case R.id.clear:
                signView.clear();
                // Clearing also drops the loaded path, so saving an untouched pad afterwards
                // returns 888 instead of the old file.
                signaturePath = null;
                break;
            case R.id.save:
                Log.e("add sign>>>>>", "" + signView.getTouched() + "  ");

                // When the pad reports no touch, no new file is written and the previously loaded
                // file, if any, is returned with its id.
                if (!signView.getTouched()) {
                    if (signaturePath != null) {
                        File file = new File(signaturePath);
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(file));
                        intent.putExtra("id",signId);
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(888);
                    }

                    finish();

                } else {
                    try {
                        File dir = new File(signatureDir);

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // A fresh UUID per save gives each drawn signature its own file and id;
                        // this local variable shadows the signId field, which stays unchanged.
                        String signId = UUID.randomUUID().toString();
                        File file = new File(dir, signId + ".png");
                        String path = file.getPath();
                        // If saving throws an IOException, the screen stays open with a message and
                        // no result is set.
                        signView.save(path);
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(new File(path)));
                        intent.putExtra("id",signId);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.signature_save_failed), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
        // Every case, including save and home, still reaches the base class.
        return super.onOptionsItemSelected(item);
    }
}
