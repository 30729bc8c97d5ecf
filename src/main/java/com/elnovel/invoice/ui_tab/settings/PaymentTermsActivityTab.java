/*
 * Lets the user choose default payment terms in days, either from a preset resource array or as a
 * custom value. onCreate marks whichever preset matches the incoming "terms" extra, or shows the
 * custom row if no preset matches. Tapping a row updates the selection, and the custom row opens a
 * dialog handled by PaymentDaysDialogListener. Save returns selectedTerms under "terms" with
 * RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.list.PasswordLockActivity;
import app.settings.EmptyDialogListener;
import app.settings.PaymentDaysDialogListener;

import app.adapter.PaymentTermsAdapter;

public class PaymentTermsActivityTab extends PasswordLockActivity {

    public static final int DEFAULT_TERMS = 0;
    /**
     * Save returns selectedTerms, which is set to the incoming value in onCreate. Saving without
     * picking a row therefore returns the existing terms.
     */
    public int selectedTerms = DEFAULT_TERMS;
    /**
     * -1 means no preset matches the current terms.
     */
    public int selectedIndex = -1;
    public TextView customItemText;
    public TextView customTermsText;
    public ListView termsList;
    public PaymentTermsAdapter termsAdapter;
    public ImageView customCheckIcon;
    /**
     * Preset day counts from R.array.payment_terms, one per list row.
     */
    public int[] termValues;
    public int initialTerms = DEFAULT_TERMS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_term);
        setDialogSize();
        ((AppBarLayout) findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.default_payment_terms);

        initialTerms = getIntent().getIntExtra("terms", DEFAULT_TERMS);
        selectedTerms = initialTerms;
        customItemText = findViewById(R.id.item_custom);
        customTermsText = findViewById(R.id.custom_tv);
        termsList = findViewById(R.id.listView);
        customCheckIcon = findViewById(R.id.custom_check_iv);
        termValues = getResources().getIntArray(R.array.payment_terms);
        termsAdapter = new PaymentTermsAdapter(this, termValues);

        // The loop does not stop at the first match, so with duplicate presets the last matching
        // index is kept.
        for (int i = 0; i < termValues.length; i++) {
            if (termValues[i] == initialTerms) {
                selectedIndex = i;
            }
        }

        // Terms that are not in the preset list are shown as a custom value.
        if (selectedIndex == -1) {
            // A value of 0 that is not a preset leaves nothing checked. For example, 45 shows the
            // custom check and the number joined directly to the days string, with no space.
            if (initialTerms > DEFAULT_TERMS) {
                customCheckIcon.setVisibility(View.VISIBLE);
                customTermsText.setText(initialTerms + getResources().getString(R.string.days));
            }
        } else {
            customCheckIcon.setVisibility(View.INVISIBLE);
            // Only the adapter's index is set here; setAdapter below draws the rows with it.
            termsAdapter.selectedIndex = selectedIndex;
        }

        termsList.setAdapter(termsAdapter);
        customItemText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View view = LayoutInflater.from(PaymentTermsActivityTab.this).inflate(R.layout.dialog_edit_view, null);

                EditText daysCount = view.findViewById(R.id.et);
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentTermsActivityTab.this);
                builder.setTitle(R.string.custom_terms);
                builder.setView(view);
                // The dialog's EditText goes to the listener together with this activity.
                builder.setPositiveButton(R.string.done, new PaymentDaysDialogListener(PaymentTermsActivityTab.this, daysCount));
                builder.setNegativeButton(R.string.cancel, new EmptyDialogListener());
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        termsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A preset tap clears the custom mark and redraws the list with the new checked
                // row.
                customCheckIcon.setVisibility(View.INVISIBLE);
                selectedIndex = position;
                termsAdapter.selectedIndex = position;
                termsAdapter.notifyDataSetChanged();
                selectedTerms = termValues[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only Save sets a result, and the caller acts only on RESULT_OK.
        if (id == R.id.save) {
            Intent intent = new Intent();
            intent.putExtra("terms", selectedTerms);
            setResult(Activity.RESULT_OK, intent);
        }
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
