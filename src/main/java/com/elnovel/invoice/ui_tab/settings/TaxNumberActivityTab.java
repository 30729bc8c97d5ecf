/*
 * Dialog-style editor for a tax number's label and value, prefilled from the "tax_name" and
 * "tax_id" extras. An empty label falls back to a default string resource. Save returns both
 * values in a Bundle stored under "data", with the keys "name" and "number". Any menu action then
 * closes the screen.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.invoice.AppUtils;
import app.list.PasswordLockActivity;

public class TaxNumberActivityTab extends PasswordLockActivity {

    public EditText nameEt,numberEt;
    public String taxName,taxId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_number);
        setDialogSize();
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            taxName = intent.getStringExtra("tax_name");
            taxId = intent.getStringExtra("tax_id");
        }
        nameEt = (EditText) findViewById(R.id.name_tv);
        numberEt = (EditText) findViewById(R.id.number_tv);
        // When no name is passed in, the label defaults to the localized tax number text, so the
        // name field never starts empty.
        if (TextUtils.isEmpty(taxName)) {
            taxName = getResources().getString(R.string.tax_num);
        }
        nameEt.setText(taxName);
        if (!TextUtils.isEmpty(taxId)) {
            numberEt.setText(taxId);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.save:
                // If getText returns null, the values passed in are kept unchanged.
                if (nameEt.getText() != null) {
                    taxName = AppUtils.getTrimmedText(nameEt);
                }
                if (numberEt.getText() != null) {
                    taxId = AppUtils.getTrimmedText(numberEt);
                }
                // An empty label stops the save, and the screen stays open because the method
                // returns before onBackPressed.
                if (TextUtils.isEmpty(taxName)) {
                    Toast.makeText(this, getText(R.string.enter_tax_id_name), Toast.LENGTH_LONG).show();
                    return true;
                }
                // The number may be empty. Only the name is required.
                Bundle bundle = new Bundle();
                bundle.putString("name", taxName);
                bundle.putString("number", taxId);
                Intent intent = new Intent();
                intent.putExtra("data", bundle);
                setResult(RESULT_OK, intent);
                break;
        }
        // This runs for every item, not just save. Other items, such as the home arrow, close the
        // screen without setting a result, so the caller sees RESULT_CANCELED.
        onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

}
