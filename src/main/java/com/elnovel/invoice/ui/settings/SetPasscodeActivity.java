/*
 * Collects a four-digit passcode twice through four single-character fields and stores it in
 * shared preferences when both entries match. Focus moves one field at a time: each field's
 * watcher records its character and unlocks the next field, while onKeyDown walks focus back on
 * delete. The isEnteringNew flag decides whether the watchers fill the first set of digit strings
 * or the confirmation set. The fourth field's watcher flips that flag after the first pass and
 * compares both sets after the second. On a match the activity finishes with RESULT_OK; on a
 * mismatch the fields clear and only the confirmation is retyped.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import androidx.appcompat.app.ActionBar;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;

public class SetPasscodeActivity extends BaseActivity {
    /**
     * True during the first entry and false during confirmation; only the fourth watcher changes
     * it, and a mismatch leaves it false.
     */
    public Boolean isEnteringNew = true;
    public TextView titleView;
    public EditText digitField1;
    public EditText digitField2;
    public EditText digitField3;
    public EditText digitField4;
    /**
     * Characters of the first entry, one per field, joined in field order to form the stored
     * passcode.
     */
    public String firstDigit1;
    public String firstDigit2;
    public String firstDigit3;
    public String firstDigit4;
    /**
     * Characters of the confirmation entry, joined the same way and compared against the first
     * entry.
     */
    public String confirmDigit1;
    public String confirmDigit2;
    public String confirmDigit3;
    public String confirmDigit4;
    public SharedPreferences prefs;
    /**
     * Read from the psw_action extra: 0 picks the set-passcode titles and 1 the change-passcode
     * titles, and only these two values cause a matching passcode to be written.
     */
    public int passcodeAction=0;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_psw);
        ActionBar actionBar = getSupportActionBar();
        titleView = findViewById(R.id.title_tv);
        // Same preferences file name that SettingsActivity opens; the passcode is stored under the
        // password key.
        prefs =  getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("psw_action")){
            passcodeAction = intent.getIntExtra("psw_action",0);
        }

        // Any other action value sets neither the action bar title nor the prompt here.
        if(passcodeAction == 0){
            actionBar.setTitle(R.string.set_psw);
            titleView.setText(R.string.enter_psw);
        }else if(passcodeAction == 1){
            actionBar.setTitle(R.string.change_psw);
            titleView.setText(R.string.enter_new_psw);
        }

        digitField1 = findViewById(R.id.et_1);
        digitField2 = findViewById(R.id.et_2);
        digitField3 = findViewById(R.id.et_3);
        digitField4 = findViewById(R.id.et_4);
        // At start only the first box can take focus, so digits go in strictly left to right and
        // each watcher unlocks the next box.
        digitField2.setFocusable(false);
        digitField3.setFocusable(false);
        digitField4.setFocusable(false);
        digitField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text, as produced by the setText("") resets elsewhere, fails this check,
                // so clearing a box never records a digit or moves focus.
                if(editable != null && TextAndExportUtils.trimmedLength(editable)>0){
                    if(isEnteringNew){
                        firstDigit1 = editable.toString();
                    }else{
                        confirmDigit1 = editable.toString();
                    }
                    // Making this box unfocusable and the next one focusable hands input forward;
                    // setSelection(0) puts the cursor at the start of the next box.
                    digitField1.setFocusable(false);
                    digitField2.setFocusableInTouchMode(true);
                    digitField2.setFocusable(true);
                    digitField2.requestFocus();
                    digitField2.setSelection(0);
                }
            }
        });

        digitField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same step as the first watcher, moving from the second box to the third.
                if(editable != null && TextAndExportUtils.trimmedLength(editable)>0){
                    if(isEnteringNew){
                        firstDigit2 = editable.toString();
                    }else{
                        confirmDigit2 = editable.toString();
                    }
                    digitField2.setFocusable(false);
                    digitField3.setFocusableInTouchMode(true);
                    digitField3.setFocusable(true);
                    digitField3.requestFocus();
                    digitField3.setSelection(0);
                }
            }
        });

        digitField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same step again, moving from the third box to the fourth.
                if(editable != null && TextAndExportUtils.trimmedLength(editable)>0){
                    if(isEnteringNew){
                        firstDigit3 = editable.toString();
                    }else{
                        confirmDigit3 = editable.toString();
                    }
                    digitField3.setFocusable(false);
                    digitField4.setFocusableInTouchMode(true);
                    digitField4.setFocusable(true);
                    digitField4.requestFocus();
                    digitField4.setSelection(0);
                }
            }
        });

        digitField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable != null && TextAndExportUtils.trimmedLength(editable)>0){
                    // End of the first pass: the boxes are cleared while the flag is still true,
                    // their watchers ignore the empty text, and then the flag flips so the next
                    // four digits fill the confirmation fields.
                    if(isEnteringNew){
                        firstDigit4 = editable.toString();
                        titleView.setText(getResources().getString(R.string.confirm_psw));
                        digitField1.setText("");
                        digitField2.setText("");
                        digitField3.setText("");
                        digitField4.setText("");
                        isEnteringNew = false;
                        digitField4.setFocusable(false);
                        digitField1.setFocusableInTouchMode(true);
                        digitField1.setFocusable(true);
                        digitField1.requestFocus();
                        digitField1.setSelection(0);
                    }else{
                        confirmDigit4 = editable.toString();
                        // Joining, for example, "1","2","3","4" gives "1234"; both joined strings
                        // are compared with equals.
                        String password = firstDigit1+firstDigit2+firstDigit3+firstDigit4;
                        String confirm = confirmDigit1+confirmDigit2+confirmDigit3+confirmDigit4;
                        if(password == null || !password.equals(confirm)){
                            // On a mismatch the boxes clear and focus returns to the first box
                            // with isEnteringNew still false, so the first digits are kept and
                            // only the confirmation is retyped.
                            digitField1.setText("");
                            digitField2.setText("");
                            digitField3.setText("");
                            digitField4.setText("");
                            digitField4.setFocusable(false);
                            digitField1.setFocusableInTouchMode(true);
                            digitField1.setFocusable(true);
                            digitField1.setFocusable(true);
                            digitField1.requestFocus();
                            Toast.makeText(SetPasscodeActivity.this, getResources().getString(R.string.psw_not_match), Toast.LENGTH_LONG).show();
                        }else{
                            // Action values other than 0 and 1 skip the write but still return
                            // RESULT_OK.
                            if(passcodeAction == 0
                                    || passcodeAction == 1){
                                StringAndPrefsUtils.commitString(prefs, "password", password);
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }
        });
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // A focused box is normally empty, so for boxes two to four this clears it, moves focus
        // back one box and clears that box too; for example, after typing 1 and 2 with focus on
        // box three, delete clears boxes three and two and focuses box two.
        if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()== KeyEvent.ACTION_DOWN){
            if (digitField1.isFocused()) {
                digitField1.setText("");
            } else if(digitField2.isFocused()){
                digitField2.setText("");
                digitField2.setFocusable(false);
                digitField1.setFocusableInTouchMode(true);
                digitField1.setFocusable(true);
                digitField1.requestFocus();
                if(digitField1.getText()!=null && TextAndExportUtils.trimmedTextLength(digitField1)>0){
                    digitField1.setText("");
                }
                digitField1.setSelection(0);
            }else if(digitField3.isFocused()){
                digitField3.setText("");
                digitField3.setFocusable(false);
                digitField2.setFocusableInTouchMode(true);
                digitField2.setFocusable(true);
                digitField2.requestFocus();
                if(digitField2.getText()!=null && TextAndExportUtils.trimmedTextLength(digitField2)>0){
                    digitField2.setText("");
                }
                digitField2.setSelection(0);
            }else if(digitField4.isFocused()){
                digitField4.setText("");
                digitField4.setFocusable(false);
                digitField3.setFocusableInTouchMode(true);
                digitField3.setFocusable(true);
                digitField3.requestFocus();
                if(digitField3.getText()!=null && TextAndExportUtils.trimmedTextLength(digitField3)>0){
                    digitField3.setText("");
                }
                digitField3.setSelection(0);
            }
        }
        // After these resets the event is always passed on to the base class, and its result is
        // returned.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, including the up button, closes the screen without setting a result.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
