/*
 * Lets the user pick default payment terms, in days, from a list read from resources, or enter a
 * custom value through a dialog. The value passed in under "terms" is matched against the list to
 * mark the current choice; a value not in the list is shown as the custom entry instead. A list
 * tap updates both the adapter's highlight and selectedTerms, and Save returns selectedTerms under
 * "terms" with RESULT_OK.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoicepro.a.R;

import app.adapter.PaymentTermsAdapter;

import app.settings.listeners.NoOpCancelListener;
import app.settings.listeners.PaymentTermsDialogListener;

public class PaymentTermsActivity extends base.BaseActivity {
    public static final int DEFAULT_TERMS = 0;
    public int[] termValues;
    public int initialTerms = 0;
    /**
     * This value is set to initialTerms in onCreate. Saving before any selection returns the
     * existing terms.
     */
    public int selectedTerms = 0;
    /**
     * Stays -1 while no list entry matches the current terms.
     */
    public int selectedPosition = -1;
    public PaymentTermsAdapter termsAdapter;
    public TextView customItem, customTermsText;
    public ListView termsList;
    public ImageView customCheck;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_term);
        getSupportActionBar().setTitle(R.string.default_payment_terms);
        Intent intent = getIntent();
        initialTerms = intent.getIntExtra("terms",0);
        selectedTerms = initialTerms;
        customItem =  findViewById(R.id.item_custom);
        customTermsText = findViewById(R.id.custom_tv);
        termsList = findViewById(R.id.listView);
        customCheck = findViewById(R.id.custom_check_iv);

        termValues =
                getResources().getIntArray(R.array.payment_terms);
        termsAdapter =
                new PaymentTermsAdapter(this, termValues);
        // The loop does not break, so if a value appears twice in the array, its last index is the
        // one selected.
        for (int i = 0; i < termValues.length; i++) {
            if (termValues[i] == this.initialTerms) {
                this.selectedPosition = i;
            }
        }
        // A value missing from the list that is above 0, such as 45, gets the custom check mark
        // and a label of the number followed by the days string. A missing value of 0 or less
        // leaves nothing marked.
        if (this.selectedPosition == -1) {
            if(initialTerms>DEFAULT_TERMS) {
                customCheck.setVisibility(ImageView.VISIBLE);
                customTermsText.setText(initialTerms + getResources().getString(R.string.days));
            }
        } else {
            customCheck.setVisibility(ImageView.INVISIBLE);
            termsAdapter.selectedIndex = this.selectedPosition;
        }

        termsList.setAdapter(termsAdapter);

        customItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCustomTermsDialog(PaymentTermsActivity.this);
            }
        });

        termsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A list choice replaces any custom choice: the custom check is hidden and the
                // adapter is redrawn with the new index.
                customCheck.setVisibility(ImageView.INVISIBLE);
                PaymentTermsActivity.this.selectedPosition = position;
                termsAdapter.selectedIndex = position;
                termsAdapter.notifyDataSetChanged();
                PaymentTermsActivity.this.selectedTerms
                        = termValues[position];
            }
        });
    }

    /**
     * Shows the dialog for entering custom payment terms.
     */
    public void launchCustomTermsDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_edit_view, null);
        final EditText editView = view.findViewById(R.id.et);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.custom_terms);
        builder.setView(view);
        builder.setPositiveButton(R.string.done, new PaymentTermsDialogListener(this, editView));
        builder.setNegativeButton(R.string.cancel, new NoOpCancelListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the one that does not save, ends in onBackPressed. Without save,
        // no result is set.
        int id = item.getItemId();
        if (id == R.id.save) {
            Intent intent = new Intent();
            intent.putExtra("terms", this.selectedTerms);
            setResult(RESULT_OK, intent);
        }
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
