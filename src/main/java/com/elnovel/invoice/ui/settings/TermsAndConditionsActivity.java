/*
 * Edits the terms and conditions text and a show flag, taken from the "conditions" and
 * "show_conditions" extras, with the flag defaulting to true. A text watcher caps the text at 1000
 * characters and keeps a counter such as "250/1000" current. Save trims the text and returns both
 * values under the same extra names with RESULT_OK. The home button finishes without setting a
 * result.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.BaseActivity;
import app.invoice.AppUtils;

import com.elnovel.invoicepro.a.R;

public class TermsAndConditionsActivity extends BaseActivity {


    public Switch showSwitch;
    public EditText conditionsEdit;
    public boolean showConditions;
    public String conditions;
    public TextView countView;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_terms_conditions);
        getSupportActionBar().setTitle(this.getResources().getString(R.string.terms_conditions));
        Intent intent = this.getIntent();
        if (intent != null) {
            this.conditions = intent.getStringExtra("conditions");
            this.showConditions = intent.getBooleanExtra("show_conditions", true);
        }

        this.showSwitch = this.findViewById(R.id.show_sw);
        this.conditionsEdit = this.findViewById(R.id.et);
        this.countView = this.findViewById(R.id.num_tv);
        // The watcher is added before the initial setText, so the counter is set for the incoming
        // text too.
        this.conditionsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(@NonNull Editable s) {
                long length = s.length();
                // Longer text is cut to its first 1000 characters: pasting up to 1005 leaves 1000.
                // That setText fires this watcher again, which then takes the else branch at
                // exactly 1000.
                if (length > 1000L) {
                    String sub = s.toString().substring(0, 1000);
                    TermsAndConditionsActivity.this.conditionsEdit.setText(sub);
                    TermsAndConditionsActivity.this.countView.setText("1000/1000");
                } else {
                    TermsAndConditionsActivity.this.countView.setText(length + "/1000");
                }

            }
        });
        this.conditionsEdit.setText(this.conditions);
        // The switch is set before its listener is attached, so this initial state does not go
        // through the listener.
        this.showSwitch.setChecked(this.showConditions);
        this.showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TermsAndConditionsActivity.this.showConditions = isChecked;
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.save) {
            if (this.conditionsEdit.getText() != null) {
                // The trimmed text may be empty; it is returned as is.
                this.conditions = AppUtils.getTrimmedText(this.conditionsEdit);
            }

            Intent intent = new Intent();
            intent.putExtra("conditions", this.conditions);
            intent.putExtra("show_conditions", this.showConditions);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }

        // Called for every item, after finish when home or save was chosen.
        return super.onOptionsItemSelected(item);
    }
}
