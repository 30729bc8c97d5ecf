/*
 * Edits a tax id's name and number, taken from the "tax_name" and "tax_id" extras, and returns
 * them to the caller. Save trims both fields and refuses an empty name with a toast. Otherwise it
 * sets RESULT_OK with a Bundle under "data" holding "name" and "number". Every menu item then
 * leaves through onBackPressed.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.BaseActivity;
import app.invoice.AppUtils;

import com.elnovel.invoicepro.a.R;

public class TaxNumberActivity extends BaseActivity {
    public EditText nameEdit, numberEdit;
    public String taxName, taxId;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tax_number);
        getSupportActionBar().setTitle(R.string.tax_number);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.taxName = intent.getStringExtra("tax_name");
            this.taxId = intent.getStringExtra("tax_id");
        }

        this.nameEdit = (EditText)this.findViewById(R.id.name_tv);
        this.numberEdit = (EditText)this.findViewById(R.id.number_tv);
        // A missing or empty name falls back to R.string.tax_num, so the name field starts filled.
        if (TextUtils.isEmpty(this.taxName)) {
            this.taxName = this.getResources().getString(R.string.tax_num);
        }

        this.nameEdit.setText(this.taxName);
        if (!TextUtils.isEmpty(this.taxId)) {
            this.numberEdit.setText(this.taxId);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save) {
            if (this.nameEdit.getText() != null) {
                this.taxName = AppUtils.getTrimmedText(this.nameEdit);
            }

            if (this.numberEdit.getText() != null) {
                this.taxId = AppUtils.getTrimmedText(this.numberEdit);
            }

            if (TextUtils.isEmpty(this.taxName)) {
                Toast.makeText(this, R.string.enter_tax_id_name, Toast.LENGTH_LONG).show();
                // Returning early keeps the screen open with no result set, so the user can fix
                // the name.
                return true;
            }

            Bundle bundle = new Bundle();
            bundle.putString("name", this.taxName);
            // The number is not validated and may be empty.
            bundle.putString("number", this.taxId);
            Intent data = new Intent();
            data.putExtra("data", bundle);
            this.setResult(RESULT_OK, data);
        }

        // Reached for every item, including after a successful save, so the screen closes with
        // whatever result was set.
        this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
