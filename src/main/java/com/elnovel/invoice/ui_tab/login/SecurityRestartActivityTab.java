/*
 * Shows a four-box PIN screen that must be passed before the app goes on, comparing the typed
 * digits with the password kept in shared preferences. Each box's TextWatcher stores its character
 * and hands focus to the next box, so the boxes fill strictly left to right, and the fourth
 * watcher joins the four stored digits and checks them. A count of failed tries is kept in the
 * same preferences under security_login_failed_attempts, so it survives restarts, and it is reset
 * to zero on success. onKeyDown blocks Back and makes Delete walk focus backwards, clearing the
 * box it leaves and the box it lands on.
 */
package com.elnovel.invoice.ui_tab.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.login.SecurityRestartClickListener;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class SecurityRestartActivityTab extends BaseActivity {
    /**
     * Only one of the four boxes is focusable at a time; the watchers and onKeyDown move that
     * focus by turning focusability off on one box and on for its neighbour.
     */
    public EditText firstDigitField;
    public EditText secondDigitField;
    public EditText thirdDigitField;
    public EditText fourthDigitField;
    /**
     * Each holds the last text captured from its box; it stays null until that box first receives
     * text and is not cleared when the boxes are emptied, only overwritten when the box is filled
     * again.
     */
    public String firstDigit;
    public String secondDigit;
    public String thirdDigit;
    public String fourthDigit;
    public SharedPreferences preferences;

    /**
     * Loaded from preferences in onCreate, so the count carries across launches; it is compared
     * against 6 after each wrong entry.
     */
    public int failedAttempts = 0;

    // Keeps the layout at the default font scale
    @Override
    public final Resources getResources() {
        // Any non-default fontScale is replaced on the shared Resources object, so layout
        // inflation and every other caller see scale 1.0; setToDefaults resets every Configuration
        // field, not only fontScale, before the update is applied.
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Calling getResources again resets the scale before the superclass handles the new
        // configuration.
        if (newConfig.fontScale != 1.0f) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and setContentView, because window features can
        // only be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_psw);
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        // The field's initial 0 is the fallback when no count has been stored yet.
        failedAttempts = preferences.getInt("security_login_failed_attempts", failedAttempts);


        firstDigitField = findViewById(R.id.et_1);
        secondDigitField = findViewById(R.id.et_2);
        thirdDigitField = findViewById(R.id.et_3);
        fourthDigitField = findViewById(R.id.et_4);
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.enter_the_psw);

        // Only the first box starts focusable, so input always begins there.
        secondDigitField.setFocusable(false);
        thirdDigitField.setFocusable(false);
        fourthDigitField.setFocusable(false);

        firstDigitField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also runs when a box is cleared with setText("") after a wrong entry; the
                // trimmedLength check makes that case do nothing, so clearing does not move focus
                // forward.
                if (s != null) {
                    if (app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                        firstDigit = s.toString();

                        // The order matters: the current box gives up focusability before the next
                        // one becomes focusable and requests focus, which keeps a single active
                        // box.
                        firstDigitField.setFocusable(false);
                        secondDigitField.setFocusableInTouchMode(true);
                        secondDigitField.setFocusable(true);
                        secondDigitField.requestFocus();
                        // Selection 0 puts the cursor at the start of the next box, which is
                        // normally empty.
                        secondDigitField.setSelection(0);
                    }
                }
            }
        });

        secondDigitField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                        secondDigit = s.toString();

                        secondDigitField.setFocusable(false);
                        thirdDigitField.setFocusableInTouchMode(true);
                        thirdDigitField.setFocusable(true);
                        thirdDigitField.requestFocus();
                        thirdDigitField.setSelection(0);

                    }
                }
            }
        });

        thirdDigitField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                        thirdDigit = s.toString();
                        thirdDigitField.setFocusable(false);
                        fourthDigitField.setFocusableInTouchMode(true);
                        fourthDigitField.setFocusable(true);
                        fourthDigitField.requestFocus();
                        fourthDigitField.setSelection(0);
                    }
                }
            }
        });

        fourthDigitField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    if (app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                        fourthDigit = s.toString();
                        // With digits 1, 2, 3 and 4 this gives "1234", which is compared with the
                        // stored password; a missing stored password (null) never matches.
                        String inputPassword = firstDigit + secondDigit + thirdDigit + fourthDigit;
                        String originPassword = preferences.getString("password", null);
                        boolean psw_correct = inputPassword != null && inputPassword.equals(originPassword);
                        if (psw_correct) {
                            failedAttempts = 0;
                            // commit writes synchronously before finish, so the reset count is
                            // already stored when the screen closes.
                            preferences.edit().putInt("security_login_failed_attempts", failedAttempts).commit();
                            finish();
                        } else {
                            // Clearing all four boxes fires each watcher with empty text, which
                            // the length check ignores.
                            firstDigitField.setText("");
                            secondDigitField.setText("");
                            thirdDigitField.setText("");
                            fourthDigitField.setText("");

                            // Focus goes back to the first box so the next attempt starts over.
                            fourthDigitField.setFocusable(false);
                            firstDigitField.setFocusableInTouchMode(true);
                            firstDigitField.setFocusable(true);
                            firstDigitField.requestFocus();
                            firstDigitField.setSelection(0);
                            // The counter is tested before it is raised. Starting from 0, wrong
                            // entries one to six each show a toast and raise the count, reaching
                            // 6, and the seventh wrong entry shows the non-cancelable dialog. Once
                            // the count is 6 it is no longer raised, so every later wrong entry
                            // shows the dialog again.
                            if (failedAttempts >= 6) {
                                // Show dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(SecurityRestartActivityTab.this);
                                LayoutInflater inflater = LayoutInflater.from(SecurityRestartActivityTab.this);
                                // A null parent is passed because the dialog supplies its own
                                // container.
                                @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_layout, null);
                                TextView title_tv = dialogView.findViewById(R.id.title_tv);
                                TextView msg_tv = dialogView.findViewById(R.id.msg_tv);
                                title_tv.setText(R.string.log_out_title);
                                msg_tv.setText(R.string.log_out_msg);
                                builder.setView(dialogView);
                                // What happens on OK is left to SecurityRestartClickListener,
                                // which receives this activity.
                                builder.setPositiveButton(R.string.ok, new SecurityRestartClickListener(SecurityRestartActivityTab.this));
                                // The dialog is not cancelable, so Back or a tap outside cannot
                                // dismiss it.
                                builder.setCancelable(false);
                                builder.create().show();
                            } else {
                                Toast.makeText(SecurityRestartActivityTab.this, R.string.password_not_match, Toast.LENGTH_LONG).show();
                                failedAttempts++;
                                preferences.edit().putInt("security_login_failed_attempts", failedAttempts).commit();
                            }

                        }
                    }
                }
            }
        });
    }
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so this screen cannot be left without the right digits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Delete on the focused box clears it; for the second to fourth boxes it also moves focus
        // to the previous box and clears that one, so one press empties two boxes. The stored
        // digit strings are left as they are.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (firstDigitField.isFocused()) {
                firstDigitField.setText("");
            } else if (secondDigitField.isFocused()) {
                secondDigitField.setText("");

                secondDigitField.setFocusable(false);
                firstDigitField.setFocusableInTouchMode(true);
                firstDigitField.setFocusable(true);
                firstDigitField.requestFocus();
                // The box focus lands on is emptied too, so the user types that digit again before
                // going on.
                if (firstDigitField.getText() != null) {
                    if (app.outline.TextAndExportUtils.trimmedTextLength(firstDigitField) > 0) {
                        firstDigitField.setText("");
                    }
                }
                firstDigitField.setSelection(0);
            } else if (thirdDigitField.isFocused()) {
                thirdDigitField.setText("");

                thirdDigitField.setFocusable(false);
                secondDigitField.setFocusableInTouchMode(true);
                secondDigitField.setFocusable(true);
                secondDigitField.requestFocus();
                if (secondDigitField.getText() != null) {
                    if (app.outline.TextAndExportUtils.trimmedTextLength(secondDigitField) > 0) {
                        secondDigitField.setText("");
                    }
                }
                secondDigitField.setSelection(0);
            } else if (fourthDigitField.isFocused()) {
                fourthDigitField.setText("");

                fourthDigitField.setFocusable(false);
                thirdDigitField.setFocusableInTouchMode(true);
                thirdDigitField.setFocusable(true);
                thirdDigitField.requestFocus();
                if (thirdDigitField.getText() != null) {
                    if (app.outline.TextAndExportUtils.trimmedTextLength(thirdDigitField) > 0) {
                        thirdDigitField.setText("");
                    }
                }
                thirdDigitField.setSelection(0);
            }

        }
        // Delete still reaches the superclass after the focus change here.
        return super.onKeyDown(keyCode, event);
    }
}
