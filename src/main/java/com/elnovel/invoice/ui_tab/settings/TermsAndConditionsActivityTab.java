/*
 * Editor for invoice terms and conditions text with a 1000-character limit, plus a switch for
 * whether to show the terms. Both values come in as the "conditions" and "show_conditions" extras.
 * A text watcher enforces the limit and updates the count. Save returns the trimmed text and the
 * switch state under the same keys, while the home arrow closes the screen without a result.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.invoice.AppUtils;
import app.list.PasswordLockActivity;

public class TermsAndConditionsActivityTab extends PasswordLockActivity {
    public String conditions;
    public EditText conditionsEt;
    public TextView countText;
    public Switch showSwitch;
    /**
     * Defaults to true when the extra is missing.
     */
    public boolean showConditions;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        setDialogSize();
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            conditions = intent.getStringExtra("conditions");
            showConditions = intent.getBooleanExtra("show_conditions", true);
        }
        showSwitch = (Switch) findViewById(R.id.show_sw);
        conditionsEt = (EditText) findViewById(R.id.et);
        countText = (TextView) findViewById(R.id.num_tv);
        conditionsEt.addTextChangedListener(new TextWatcher() {
            private long num;

            @Override
            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // Text longer than 1000 characters, for example a 1200-character paste, is cut to
                // its first 1000. setText then fires this watcher again with a length of 1000,
                // which shows "1000/1000".
                num = editable.length();
                if (num > 1000) {
                    String s = editable.toString().substring(0, 1000);
                    conditionsEt.setText(s);
                    countText.setText(1000 + "/" + 1000);
                } else {
                    countText.setText(num + "/"
                            + 1000);
                }
            }
        });
        // The text is set after the watcher is attached so the counter starts correct. Null
        // conditions give an empty field and "0/1000".
        conditionsEt.setText(conditions);
        showSwitch.setChecked(showConditions);
        // The switch only updates the field. The value is not sent back until save.
        showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showConditions = b;
            }
        });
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
            case android.R.id.home:
                // Closes the screen without setting a result, so the caller gets RESULT_CANCELED
                // and no extras.
                finish();
                break;
            case R.id.save:
                // The saved text is trimmed, so leading and trailing blank lines are dropped. If
                // getText returns null, the text passed in is returned unchanged.
                if (conditionsEt.getText() != null) {
                    conditions = AppUtils.getTrimmedText(conditionsEt);
                }
                Intent intent = new Intent();
                intent.putExtra("conditions", conditions);
                intent.putExtra("show_conditions", showConditions);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
