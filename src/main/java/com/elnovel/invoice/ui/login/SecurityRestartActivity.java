/*
 * Locks the screen behind a four-box passcode. Each box's text watcher stores its character and
 * hands focus to the next box. The fourth watcher joins the four values and compares them with the
 * "password" string kept in shared preferences. A match resets the stored failure count and
 * finishes the activity. A mismatch clears every box and puts focus back on the first; it then
 * either adds one to the stored count and shows a toast, or, once the count has reached six, shows
 * a dialog that cannot be cancelled and whose OK button is handled by SecurityRestartListener.
 * onKeyDown moves focus backward on delete and swallows the back key, and the resource overrides
 * keep the font scale at 1.0.
 */
package com.elnovel.invoice.ui.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoicepro.a.R;


import app.login.SecurityRestartListener;
import app.outline.TextAndExportUtils;

public class SecurityRestartActivity extends Activity {


    /**
     * Opened in onCreate and used for every check: it supplies the stored passcode and holds the
     * failure count.
     */
    public SharedPreferences prefs;
    /**
     * Only one box is focusable at a time. The watchers move focus forward and onKeyDown moves it
     * back.
     */
    public EditText digitBox1;
    public EditText digitBox2;
    public EditText digitBox3;
    public EditText digitBox4;


    /**
     * Full text last entered in each box. Clearing the boxes leaves these values in place, so a
     * value changes only when its box is filled again.
     */
    public String digit1;
    public String digit2;
    public String digit3;
    public String digit4;
    /**
     * Mirrors "security_login_failed_attempts" in preferences so the count survives the activity
     * being recreated. It is loaded in onCreate and committed after each change.
     */
    public int failedAttempts = 0;



    // Keeps the font scale at the default value
    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        // The check runs on every call, so a scale changed by the system is reset again the next
        // time resources are fetched.
        if (resources.getConfiguration().fontScale != 1.0F) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0F) {
            // Calling getResources() applies the default scale again before the superclass handles
            // the change.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_psw);

        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        // The count defaults to the field's initial 0 when nothing is stored, and it carries
        // failures over from earlier launches.
        failedAttempts = prefs.getInt("security_login_failed_attempts", failedAttempts);

        digitBox1 = findViewById(R.id.et_1);
        digitBox2 = findViewById(R.id.et_2);
        digitBox3 = findViewById(R.id.et_3);
        digitBox4 = findViewById(R.id.et_4);
        TextView title_tv = findViewById(R.id.title_tv);
        title_tv.setText(R.string.enter_the_psw);

        // Only the first box starts out focusable, so entry always begins there.
        digitBox2.setFocusable(false);
        digitBox3.setFocusable(false);
        digitBox4.setFocusable(false);

        digitBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed-length check ignores blanks and the setText("") calls used to clear
                // the boxes, so only a real character moves focus on.
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    digit1 = s.toString();
                    // The filled box gives up focusability before the next box takes focus, which
                    // keeps a single box active.
                    digitBox1.setFocusable(false);
                    digitBox2.setFocusableInTouchMode(true);
                    digitBox2.setFocusable(true);
                    digitBox2.requestFocus();
                    digitBox2.setSelection(0);
                }
            }
        });

        digitBox2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    digit2 = s.toString();
                    digitBox2.setFocusable(false);
                    digitBox3.setFocusableInTouchMode(true);
                    digitBox3.setFocusable(true);
                    digitBox3.requestFocus();
                    digitBox3.setSelection(0);
                }
            }
        });

        digitBox3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    digit3 = s.toString();
                    digitBox3.setFocusable(false);
                    digitBox4.setFocusableInTouchMode(true);
                    digitBox4.setFocusable(true);
                    digitBox4.requestFocus();
                    digitBox4.setSelection(0);

                }
            }
        });

        digitBox4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    digit4 = s.toString();
                    // Joins the four stored strings; entering 1, 2, 3 and 4 gives "1234", which
                    // must equal the stored "password" exactly.
                    String password = digit1 + digit2 + digit3 + digit4;
                    // The joined string is never null, so a missing stored passcode simply fails
                    // the equals check.
                    String pass = prefs.getString("password", null);
                    if (password != null && password.equals(pass)) {
                        failedAttempts = 0;
                        // commit writes synchronously, so the reset count is on disk before the
                        // activity finishes.
                        prefs.edit().putInt("security_login_failed_attempts", failedAttempts).commit();

                        finish();

                    }else {

                        // Boxes are cleared and focus returns to the first box so the next attempt
                        // starts over; digit1 to digit4 keep their old values until they are
                        // overwritten.
                        digitBox1.setText("");
                        digitBox2.setText("");
                        digitBox3.setText("");
                        digitBox4.setText("");
                        digitBox4.setFocusable(false);

                        digitBox1.setFocusableInTouchMode(true);
                        digitBox1.setFocusable(true);
                        digitBox1.setFocusable(true);
                        digitBox1.requestFocus();
                        // The count is tested before it is increased. Starting from 0, the first
                        // six mismatches raise it to 6 with a toast each, and the seventh shows
                        // the dialog. Nothing here lowers the count, so every later mismatch shows
                        // the dialog too.
                        if (failedAttempts >= 6) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityRestartActivity.this);
                            LayoutInflater inflater = LayoutInflater.from(SecurityRestartActivity.this);
                            View v4 = inflater.inflate(R.layout.dialog_layout, null);
                            TextView titleTv = v4.findViewById(R.id.title_tv);
                            TextView msgTv = v4.findViewById(R.id.msg_tv);
                            titleTv.setText(R.string.log_out_title);
                            msgTv.setText(R.string.log_out_msg);
                            builder.setView(v4);
                            builder.setPositiveButton(R.string.ok, new SecurityRestartListener(SecurityRestartActivity.this));
                            // With cancelling turned off, the dialog can be left only through the
                            // OK button handled by SecurityRestartListener.
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            Log.e("pas failed  22", ">>>>>>>>>>>>>");
                            failedAttempts++;
                            prefs.edit().putInt("security_login_failed_attempts", failedAttempts).commit();
                            Toast.makeText(SecurityRestartActivity.this, R.string.password_not_match, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

    }

    // Backspace clears the focused box and moves focus back to the previous one
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity cannot be closed with it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // On delete, the focused box is cleared and focus moves to the previous box, which is
            // cleared as well. Deleting in the first box only clears that box.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (digitBox1.isFocused()) {
                    digitBox1.setText("");
                } else if (digitBox2.isFocused()) {
                    digitBox2.setText("");
                    digitBox2.setFocusable(false);
                    digitBox1.setFocusableInTouchMode(true);
                    digitBox1.setFocusable(true);
                    digitBox1.requestFocus();
                    // Clearing the previous box here means one delete from box two empties both
                    // boxes, though digit1 still holds its last value.
                    if (digitBox1.getText() != null && TextAndExportUtils.trimmedTextLength(digitBox1) > 0) {
                        digitBox1.setText("");
                    }
                    digitBox1.setSelection(0);
                } else if (digitBox3.isFocused()) {
                    digitBox3.setText("");
                    digitBox3.setFocusable(false);
                    digitBox2.setFocusableInTouchMode(true);
                    digitBox2.setFocusable(true);
                    digitBox2.requestFocus();
                    if (digitBox2.getText() != null && TextAndExportUtils.trimmedTextLength(digitBox2) > 0) {
                        digitBox2.setText("");
                    }
                    digitBox2.setSelection(0);
                } else if (digitBox4.isFocused()) {
                    digitBox4.setText("");
                    digitBox4.setFocusable(false);
                    digitBox3.setFocusableInTouchMode(true);
                    digitBox3.setFocusable(true);
                    digitBox3.requestFocus();
                    if (digitBox3.getText() != null && TextAndExportUtils.trimmedTextLength(digitBox3) > 0) {
                        digitBox3.setText("");
                    }
                    digitBox3.setSelection(0);
                }
            }
        }
        // Every key other than back, handled deletes included, is still passed on to the
        // superclass.
        return super.onKeyDown(keyCode, event);
    }




}
