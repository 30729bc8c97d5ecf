/*
 * Checks a four-digit passcode against the one saved in shared preferences under "password" before
 * the user may go on. Each of four one-character boxes has a text watcher that stores its digit
 * and passes focus to the next box, so digits can only be entered in order. The fourth watcher
 * joins the stored digits and compares them. On a match the screen either forwards its own start
 * intent to SetPasscodeActivity (action 1) or hides the keyboard and returns RESULT_OK. On a
 * mismatch it clears every box and starts again at the first, while onKeyDown walks the same chain
 * backwards for the delete key.
 */
package com.elnovel.invoice.ui.settings;

import android.app.Activity;
import android.content.Context;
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

import base.BaseActivity;
import app.util.AppUtils;
import com.elnovel.invoicepro.a.R;

/**
 * 确认密码页面
 */
public class ConfirmPasscodeActivity extends BaseActivity {
    /**
     * Kept from onCreate so that a successful check can reuse it, with all its extras, to start
     * SetPasscodeActivity.
     */
    public Intent intent;
    /**
     * Read from the "psw_action" extra and 0 when absent; only the value 1 changes what a match
     * does.
     */
    public int passcodeAction;
    public EditText digitBox1, digitBox2, digitBox3, digitBox4;
    /**
     * Digit text captured by each box's watcher and joined in box order by the fourth watcher.
     * Values from a failed attempt stay here until overwritten, and each one is overwritten
     * because every box must be filled again before the next one gets focus.
     */
    public String firstDigit, secondDigit, thirdDigit, fourthDigit;
    public TextView titleView;
    public SharedPreferences preferences;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_psw);

        intent = getIntent();
        passcodeAction = intent.getIntExtra("psw_action", 0);
        getSupportActionBar().setTitle(R.string.confirm_the_psw);

        // Private preferences file from which the saved passcode is read under the key "password".
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);

        titleView = (TextView) findViewById(R.id.title_tv);
        digitBox1 = (EditText) findViewById(R.id.et_1);
        digitBox2 = (EditText) findViewById(R.id.et_2);
        digitBox3 = (EditText) findViewById(R.id.et_3);
        digitBox4 = (EditText) findViewById(R.id.et_4);

        // Only the first box starts focusable, so input always begins there and the watchers
        // unlock the other boxes one at a time.
        digitBox2.setFocusable(false);
        digitBox3.setFocusable(false);
        digitBox4.setFocusable(false);

        titleView.setText(R.string.confirm_the_psw);

        digitBox1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text that trimmedLength counts makes the watcher advance. Clearing the box
                // with setText("") also runs this watcher, but the length check stops it from
                // moving focus.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    firstDigit = s.toString();
                    // Locking the filled box keeps the cursor from going back to it. The next box
                    // is made focusable before requestFocus, because requestFocus does nothing on
                    // a view that cannot take focus.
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same hand-off as the first box: store the second digit, lock this box, then
                // unlock and focus the third.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    secondDigit = s.toString();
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same hand-off again: store the third digit and move focus to the last box.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    thirdDigit = s.toString();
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing 1, 2, 3, 4 gives "1234", which must equal the saved string
                // exactly. If no passcode was ever saved, getString returns null and every attempt
                // takes the mismatch branch.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    fourthDigit = s.toString();
                    String passcode = preferences.getString("password", null);
                    String inputPasscode = firstDigit + secondDigit + thirdDigit + fourthDigit;
                    if (passcode != null && passcode.equals(inputPasscode)) {
                        // action 1: go on to set a new passcode
                        if (passcodeAction == 1) {
                            // Reusing the incoming intent carries psw_action and any other extras
                            // on to SetPasscodeActivity. The finish call below then removes this
                            // screen, so pressing back skips it.
                            intent.setClass(ConfirmPasscodeActivity.this,
                                    SetPasscodeActivity.class);
                            startActivity(intent);
                        } else {
                            AppUtils.hideKeyboard(ConfirmPasscodeActivity.this,
                                    digitBox1.getWindowToken());
                            // The calling screen receives RESULT_OK only on this branch; leaving
                            // the screen any other way gives the default cancelled result.
                            setResult(Activity.RESULT_OK);
                        }
                        finish();
                    } else {
                        // Each setText("") runs its box's watcher again with empty text, which
                        // does nothing, so clearing cannot start a new comparison.
                        digitBox1.setText("");
                        digitBox2.setText("");
                        digitBox3.setText("");
                        digitBox4.setText("");
                        // Focus goes back to the first box so that the next attempt runs through
                        // the whole chain again.
                        digitBox4.setFocusable(false);

                        digitBox1.setFocusableInTouchMode(true);
                        digitBox1.setFocusable(true);
                        digitBox1.requestFocus();
                        Toast.makeText(ConfirmPasscodeActivity.this,
                                getResources().getString(R.string.psw_not_match),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete moves back one box: it empties the focused box and the one before it, then
        // focuses the earlier box. Example: with three digits typed and the fourth box focused,
        // delete clears boxes four and three and leaves the cursor in box three.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (digitBox1.isFocused()) {
                    digitBox1.setText("");
                } else if (digitBox2.isFocused()) {
                    digitBox2.setText("");
                    digitBox2.setFocusable(false);
                    digitBox1.setFocusableInTouchMode(true);
                    digitBox1.setFocusable(true);
                    digitBox1.requestFocus();
                    // Clearing the earlier digit means the next key press fills it anew, and its
                    // watcher stores the replacement digit.
                    if (digitBox1.getText() != null && app.outline.TextAndExportUtils.trimmedTextLength(digitBox1) > 0) {
                        digitBox1.setText("");
                    }
                    digitBox1.setSelection(0);
                } else if (digitBox3.isFocused()) {
                    digitBox3.setText("");
                    digitBox3.setFocusable(false);
                    digitBox2.setFocusableInTouchMode(true);
                    digitBox2.setFocusable(true);
                    digitBox2.requestFocus();
                    if (digitBox2.getText() != null && app.outline.TextAndExportUtils.trimmedTextLength(digitBox2) > 0) {
                        digitBox2.setText("");
                    }
                    digitBox2.setSelection(0);
                } else if (digitBox4.isFocused()) {
                    digitBox4.setText("");
                    digitBox4.setFocusable(false);
                    digitBox3.setFocusableInTouchMode(true);
                    digitBox3.setFocusable(true);
                    digitBox3.requestFocus();
                    if (digitBox3.getText() != null && app.outline.TextAndExportUtils.trimmedTextLength(digitBox3) > 0) {
                        digitBox3.setText("");
                    }

                    digitBox3.setSelection(0);
                }

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the up arrow included, closes the screen without setting a result.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
