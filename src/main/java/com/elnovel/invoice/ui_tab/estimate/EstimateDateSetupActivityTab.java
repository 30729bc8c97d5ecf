/*
 * Lets the user edit an estimate's number and date, starting from values passed in a "data" bundle
 * and sending them back in a bundle with the same keys. Tapping the date view opens a date picker,
 * whose choice is stored as a millisecond timestamp and shown formatted. The save menu item parses
 * the number field and sets RESULT_OK before the screen closes.
 */
package com.elnovel.invoice.ui_tab.estimate;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

public class EstimateDateSetupActivityTab extends PasswordLockActivity {

    public EditText numberField;
    public TextView dateView;
    /**
     * Stays -1 when no "data" bundle arrives, and keeps its current value when the typed number
     * cannot be parsed.
     */
    public int estimateNum = -1;
    /**
     * Zero means no date has been chosen, so the date view is only filled when this is above zero.
     */
    public long estimateDate;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setDialogSize();
        new InvoiceDao(this);
        numberField = findViewById(R.id.number_tv);
        dateView = findViewById(R.id.date_tv);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("data")) {
            Bundle bundle = intent.getBundleExtra("data");
            // getInt yields 0 when the bundle lacks this key, so the number field then shows "0".
            estimateNum = bundle.getInt("estimate_num");
            estimateDate = bundle.getLong("estimate_date", 0);
            numberField.setText(estimateNum + "");
            if(estimateDate > 0)
                dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
        }

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
                // Seconds and milliseconds are cleared so the stored timestamp depends only on the
                // picked day and the fields set by createCalendar.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                new DatePickerDialog(EstimateDateSetupActivityTab.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced, so the time-of-day fields set
                        // before the dialog opened stay in the result; monthOfYear is zero-based,
                        // as Calendar.MONTH expects.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        estimateDate = calendar.getTimeInMillis();
                        dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            String saveNumText = numberField.getText().toString();
            // On a parse failure the previous estimateNum is returned, for example -1 if no number
            // was passed in.
            try {
                estimateNum = Integer.parseInt(saveNumText);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            Bundle bundle = new Bundle();
            bundle.putInt("estimate_num", estimateNum);
            bundle.putLong("estimate_date", estimateDate);
            Intent intent = new Intent();
            intent.putExtra("data", bundle);
            setResult(RESULT_OK, intent);
        }
        // Any menu item closes the screen, not just save; only save sets a result intent.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
