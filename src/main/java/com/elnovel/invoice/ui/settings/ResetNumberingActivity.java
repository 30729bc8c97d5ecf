/*
 * Lets the user choose the next invoice or estimate number. The caller passes "type" (0 for
 * invoice, 1 for estimate) and may pass the current number as "begin"; the screen shows the
 * matching texts and the current number as a hint. Reset returns RESULT_OK with the new number and
 * the type only when the entry differs from the current number, and the screen finishes in every
 * case.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.AppUtils;

import androidx.appcompat.app.ActionBar;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class ResetNumberingActivity extends BaseActivity {
    /**
     * beginNumber stays -1 when the caller supplies no current number.
     */
    public int numberType = 0, beginNumber = -1; //0: for invoice //1: for estimate
    public TextView titleView, noticeView, resetButton;
    public EditText numberInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_numbering);

        Intent intent = getIntent();
        // Extras are read only when "type" is present, so a "begin" extra on its own is ignored.
        if (intent != null && intent.hasExtra("type")) {
            numberType = intent.getIntExtra("type", 0);
            beginNumber = intent.getIntExtra("begin", -1);
        }

        titleView = findViewById(R.id.title_tv);
        numberInput = findViewById(R.id.num_et);
        noticeView = findViewById(R.id.notice_tv);
        resetButton = findViewById(R.id.reset_tv);
        ActionBar actionBar = getSupportActionBar();
        if (numberType == 0) {
            actionBar.setTitle(getResources().getString(R.string.reset_invoice_num));
            titleView.setText(getResources().getString(R.string.next_invoice_num));
            noticeView.setText(getResources().getString(R.string.reset_invoice_num_notice));
        } else {
            actionBar.setTitle(getResources().getString(R.string.reset_estimate_num));
            titleView.setText(getResources().getString(R.string.next_estimate_num));
            noticeView.setText(getResources().getString(R.string.reset_estimate_num_notice));
        }
        // No hint is set when no current number was passed.
        if (beginNumber > -1) {
            numberInput.setHint("" + beginNumber);
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newValue = null;
                if (numberInput.getText() != null) {
                    newValue = AppUtils.getTrimmedText(numberInput);
                }
                if (!TextUtils.isEmpty(newValue)) {
                    // Compared as an int, so leading zeros do not count as a change: with begin 7,
                    // entering "007" parses to 7 and no result is set.
                    int newBegin = Integer.parseInt(newValue);
                    if (newBegin != beginNumber) {
                        Intent intent = new Intent();
                        // The number goes back as the trimmed text in a String extra, although it
                        // arrived as an int extra.
                        intent.putExtra("begin", newValue);
                        intent.putExtra("type", numberType);
                        Log.e("new Numbering", newValue + "   ");
                        setResult(RESULT_OK, intent);
                    }
                }
                // Without a setResult call the caller receives RESULT_CANCELED, which covers empty
                // and unchanged entries.
                finish();
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home arrow, acts as a back press.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
