/*
 * Guards entry to the app with a four-digit PIN stored in shared preferences. Each digit field,
 * once filled, locks itself and moves focus to the next, and the delete key walks focus backwards,
 * so input goes through the fields in order. The fourth entry joins the digits and compares them
 * with the stored password. A match resets the persisted failure counter, loads the user's
 * settings into application-wide state and forwards to the start or main screen, passing on any
 * reminder extras. A mismatch clears the fields and either counts the failure or, once six
 * failures are counted and an account email is known, shows a non-cancelable logout dialog.
 */
package com.elnovel.invoice.ui_tab.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import app.login.SecurityLoginClickListener;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.Arrays;
import java.util.List;


public class SecurityLoginActivityTab extends Activity {
    public SharedPreferences prefs;
    public app.invoice.InvoiceDao dbHelper;
    public EditText digit1Field;
    public EditText digit2Field;
    public EditText digit3Field;
    public EditText digit4Field;
    public String digit1Value;
    public String digit2Value;
    public String digit3Value;
    public String digit4Value;

    /**
     * Count of wrong PINs, loaded from and committed back to a preferences key so it survives
     * restarts; reset to 0 on success.
     */
    public int failedAttempts=0;
    /**
     * Passed on to the start screen only when non-negative; -1 means the extra was absent.
     */
    public int loginType=-1;
    /**
     * Set when launched with action "show_invoice_details"; the reminder's data ID and date are
     * then passed on after a successful entry.
     */
    public boolean fromReminder=false;
    public String dataId;
    public long remindDate=0;



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_psw);
        Intent intent=getIntent();
        if (intent!=null){
            if (intent.hasExtra("login_type")){
                loginType = intent.getIntExtra("login_type", -1);
            }
            if (intent.hasExtra("action")){
                String action=intent.getStringExtra("action");
                if ("show_invoice_details".equals(action)) {
                    fromReminder=true;
                    dataId=intent.getStringExtra("data_id");
                    remindDate=intent.getLongExtra("remindDate",0);
                }
            }
        }

        dbHelper=new InvoiceDao(this);
        // The same preferences file holds the PIN, the failure counter and the signed-in user ID.
        prefs=getSharedPreferences("com.appxy.invoice",MODE_PRIVATE);
        failedAttempts=prefs.getInt("security_login_failed_attempts",failedAttempts);
        digit1Field=findViewById(R.id.et_1);
        digit2Field=findViewById(R.id.et_2);
        digit3Field=findViewById(R.id.et_3);
        digit4Field=findViewById(R.id.et_4);
        TextView title=findViewById(R.id.title_tv);
        title.setText(R.string.enter_the_psw);
        // Only the first field starts focusable, so entry must begin there; each watcher unlocks
        // the next field.
        digit2Field.setFocusable(false);
        digit3Field.setFocusable(false);
        digit4Field.setFocusable(false);
        digit1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s!=null){
                    // On non-blank text the digit is saved, this field is locked and focus moves
                    // to field 2 with the cursor at its start; clearing the field moves nothing.
                    if (TextAndExportUtils.trimmedLength(s)>0){
                        digit1Value=s.toString();
                        digit1Field.setFocusable(false);
                        digit2Field.setFocusableInTouchMode(true);
                        digit2Field.setFocusable(true);
                        digit2Field.requestFocus();
                        digit2Field.setSelection(0);
                    }
                }
            }
        });
        digit2Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s!=null){
                    // Same hand-off as field 1, from field 2 to field 3.
                    if (TextAndExportUtils.trimmedLength(s)>0){
                        digit2Value=s.toString();
                        digit2Field.setFocusable(false);
                        digit3Field.setFocusableInTouchMode(true);
                        digit3Field.setFocusable(true);
                        digit3Field.requestFocus();
                        digit3Field.setSelection(0);
                    }
                }
            }
        });
        digit3Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s!=null){
                    // Same hand-off, from field 3 to field 4.
                    if (TextAndExportUtils.trimmedLength(s)>0){
                        digit3Value=s.toString();
                        digit3Field.setFocusable(false);
                        digit4Field.setFocusableInTouchMode(true);
                        digit4Field.setFocusable(true);
                        digit4Field.requestFocus();
                        digit4Field.setSelection(0);
                    }
                }
            }
        });
        digit4Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s!=null) {
                    if (TextAndExportUtils.trimmedLength(s) > 0) {
                        digit4Value = s.toString();
                        // Joins the four saved values in field order, e.g. 1, 2, 3, 4 gives
                        // "1234"; equals returns false when no "password" preference is stored
                        // (null).
                        String password = digit1Value +
                                digit2Value +
                                digit3Value +
                                digit4Value;
                        String sp=prefs.getString("password",null);
                        if (password!=null){
                            if (password.equals(sp)){
                                failedAttempts=0;
                                // commit writes synchronously, so the reset counter is stored
                                // before this activity leaves.
                                prefs.edit().putInt("security_login_failed_attempts",failedAttempts).commit();
                                String[] cu_name=getResources().getStringArray(R.array.currency_name);
                                String[] cu_symbol=getResources().getStringArray(R.array.currency_symbol);
                                List<String> cu_list= Arrays.asList(cu_name);
                                // The signed-in user ID from preferences selects the settings row
                                // and also decides the next screen below.
                                MyApplication.userId=prefs.getString("userID",null);
                                Cursor cursor=dbHelper.getSettingsCursor(MyApplication.userId);
                                // Settings are read only when a row exists; otherwise the
                                // application-wide email, states and currency symbol keep their
                                // earlier values.
                                if (cursor.getCount()>0){
                                    MyApplication.userEmail= StringAndPrefsUtils.firstRowString(cursor,"data_user_email");
                                    MyApplication.loginState=cursor.getInt(cursor.getColumnIndex("login_state"));
                                    MyApplication.setupState=cursor.getInt(cursor.getColumnIndex("setup_state"));
                                    String cur=cursor.getString(cursor.getColumnIndex("data_currency"));
                                    if (!TextUtils.isEmpty(cur)){
                                        // Currency names and symbols are parallel resource arrays:
                                        // a name found at index i selects the symbol at index i,
                                        // e.g. the third name picks the third symbol; a name that
                                        // is not in the list keeps the current symbol.
                                        int index=cu_list.indexOf(cur);
                                        if (index>=0){
                                            MyApplication.currencySymbol=cu_symbol[index];
                                        }
                                    }
                                }
                                cursor.close();
                                Intent inten;
                                // With no user ID the start screen opens and receives the login
                                // type only if one was given; otherwise the main screen opens.
                                if (TextUtils.isEmpty(MyApplication.userId)){

                                    inten = new Intent(SecurityLoginActivityTab.this, StartActivityTab.class);
                                    if (loginType >= 0) {
                                        inten.putExtra("login_type", loginType);
                                    }
                                }else{
                                    inten=new Intent(SecurityLoginActivityTab.this, MainActivityTab.class);
                                }
                                // Reminder extras are copied unchanged to whichever screen opens.
                                if (fromReminder) {
                                    inten.putExtra("action", "show_invoice_details");
                                    inten.putExtra("data_id",dataId);
                                    inten.putExtra("remindDate",remindDate);
                                }
                                startActivity(inten);
                                // finish removes the PIN screen, so back navigation does not
                                // return to it.
                                finish();
                            }else{
                                // Wrong PIN: all four fields are cleared and only field 1 is made
                                // focusable again, so entry restarts from the first digit.
                                digit1Field.setText("");
                                digit2Field.setText("");
                                digit3Field.setText("");
                                digit4Field.setText("");
                                digit4Field.setFocusable(false);
                                digit1Field.setFocusableInTouchMode(true);
                                digit1Field.setFocusable(true);
                                digit1Field.setFocusable(true);
                                digit1Field.requestFocus();
                                // The check uses the count from before this attempt. Starting from
                                // 0, wrong entries one to six each show a toast and raise the
                                // count to 6, and the seventh shows the logout dialog without
                                // counting further.
                                if (failedAttempts>=6){
                                    // The dialog appears only when an account email is held in
                                    // application state; otherwise this wrong entry only clears
                                    // the fields.
                                    if (!TextUtils.isEmpty(MyApplication.userEmail)){
                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SecurityLoginActivityTab.this);
                                        LayoutInflater layoutInflater=LayoutInflater.from(SecurityLoginActivityTab.this);
                                        View v=layoutInflater.inflate(R.layout.dialog_layout,null);
                                        TextView titleTv=v.findViewById(R.id.title_tv);
                                        TextView msgTv=v.findViewById(R.id.msg_tv);
                                        titleTv.setText(R.string.log_out_title);
                                        msgTv.setText(R.string.log_out_msg);
                                        builder.setView(v);
                                        builder.setPositiveButton(R.string.ok, new SecurityLoginClickListener(SecurityLoginActivityTab.this));
                                        // Not cancelable, so the dialog can only be closed through
                                        // its OK button listener.
                                        builder.setCancelable(false);
                                        builder.create().show();
                                    }
                                }else{
                                    Log.e("pas failed  11",">>>>>>>>>>>>>");
                                    Toast.makeText(SecurityLoginActivityTab.this,R.string.password_not_match,Toast.LENGTH_LONG).show();
                                    // Counted and committed only while below the threshold.
                                    failedAttempts++;
                                    prefs.edit().putInt("security_login_failed_attempts",failedAttempts).commit();

                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On key-down of delete, field 1 is simply cleared. In fields 2 to 4 the focused field is
        // cleared and locked, and focus moves to the previous field, which is cleared too. E.g.
        // after two digits focus is in field 3, so one delete empties fields 3 and 2 and leaves
        // focus in field 2 for the second digit.
        if (keyCode==KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_DOWN) {
            if (digit1Field.isFocused()){
                digit1Field.setText("");
            }else  if (digit2Field.isFocused()){
                digit2Field.setText("");
                digit2Field.setFocusable(false);
                digit1Field.setFocusableInTouchMode(true);
                digit1Field.setFocusable(true);
                digit1Field.requestFocus();
                if (digit1Field.getText()!=null){
                    if (TextAndExportUtils.trimmedTextLength(digit1Field)>0){
                        digit1Field.setText("");
                    }
                }
                digit1Field.setSelection(0);
            }else  if (digit3Field.isFocused()){
                digit3Field.setText("");
                digit3Field.setFocusable(false);
                digit2Field.setFocusableInTouchMode(true);
                digit2Field.setFocusable(true);
                digit2Field.requestFocus();
                if (digit2Field.getText()!=null){
                    if (TextAndExportUtils.trimmedTextLength(digit2Field)>0){
                        digit2Field.setText("");
                    }
                }
                digit2Field.setSelection(0);
            }else  if (digit4Field.isFocused()){
                digit4Field.setText("");
                digit4Field.setFocusable(false);
                digit3Field.setFocusableInTouchMode(true);
                digit3Field.setFocusable(true);
                digit3Field.requestFocus();
                if (digit3Field.getText()!=null){
                    if (TextAndExportUtils.trimmedTextLength(digit3Field)>0){
                        digit3Field.setText("");
                    }
                }
                digit3Field.setSelection(0);
            }

        }
        // The event always goes on to the default handling after this.
        return super.onKeyDown(keyCode, event);
    }

}
