/*
 * Unlocks the app with a four-character passcode typed one character per box. Only one box is
 * focusable at a time: each watcher stores its character in st1 to st4 and hands focus to the next
 * box. The fourth watcher joins the four characters and compares them with the "password"
 * preference. A match resets the persisted failure count, loads the user's settings row into
 * MyApplication, and opens StartActivity or MainActivity. A mismatch clears the boxes and counts
 * the failure or, once six are counted, may show a logout dialog; onKeyDown moves focus backwards
 * on delete.
 */
package com.elnovel.invoice.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import app.login.SecurityLogoutListener;
import app.outline.StringAndPrefsUtils;
import app.outline.TextAndExportUtils;
import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.Arrays;
import java.util.List;


/**
 * 登录界面
 *
 */
public class SecurityLoginActivity extends Activity {


    /**
     * The four single-character boxes, filled strictly left to right.
     */
    public EditText mEt1;
    public EditText mEt2;
    public EditText mEt3;
    public EditText mEt4;
    /**
     * Holds the stored passcode, the user id and the failure count under
     * "security_login_failed_attempts".
     */
    public SharedPreferences sp;
    public InvoiceDao databaseHelper;
    /**
     * dataId and remindDate are set only for the show_invoice_details action and are passed on to
     * MainActivity after unlock.
     */
    public String dataId;
    /**
     * -1 means no login_type extra was given; only values of 0 or more are forwarded to
     * StartActivity.
     */
    public int loginType=-1;
    /**
     * Read from preferences in onCreate so failures carry over between launches, and written back
     * after each change.
     */
    public int error_count = 0;
    /**
     * The last character taken from each box, joined in order once the fourth box fills.
     */
    public String st1;
    public String st2;
    public String st3;
    public String st4;
    public long remindDate=0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_psw);

        Intent intent = getIntent();
        if ((intent!= null)&&intent.hasExtra("login_type")){
            loginType =intent.getIntExtra("login_type",-1);
        }
        if (intent.hasExtra("action") && "show_invoice_details".equals(intent.getStringExtra("action"))) {
            dataId = intent.getStringExtra("data_id");
            remindDate=intent.getLongExtra("remindDate",0);
        }

        databaseHelper = new InvoiceDao(this);
        //初始化SharedPreferences对象
        sp = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        error_count = sp.getInt("security_login_failed_attempts", error_count);

        mEt1 = (EditText) findViewById(R.id.et_1);
        mEt2 = (EditText) findViewById(R.id.et_2);
        mEt3 = (EditText) findViewById(R.id.et_3);
        mEt4 = (EditText) findViewById(R.id.et_4);
        TextView mTitleTv = (TextView) findViewById(R.id.title_tv);
        mTitleTv.setText(R.string.enter_the_psw);

        // Boxes 2 to 4 start unfocusable, so input can only begin in box 1.
        mEt2.setFocusable(false);
        mEt3.setFocusable(false);
        mEt4.setFocusable(false);
        //设置第一个编辑框文本变化的监听
        mEt1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because of the trimmed-length check, clearing a box with setText("") does not
                // move focus. For example, typing 7 here stores st1 = "7" and moves focus to box
                // 2.
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    st1 = s.toString();
                    // Locking the filled box before focusing the next one keeps a single box
                    // editable.
                    mEt1.setFocusable(false);
                    mEt2.setFocusableInTouchMode(true);
                    mEt2.setFocusable(true);
                    mEt2.requestFocus();
                    mEt2.setSelection(0);
                }
            }
        });

        mEt2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    st2 = s.toString();
                    mEt2.setFocusable(false);
                    mEt3.setFocusableInTouchMode(true);
                    mEt3.setFocusable(true);
                    mEt3.requestFocus();
                    mEt3.setSelection(0);
                }
            }
        });

        mEt3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    st3 = s.toString();
                    mEt3.setFocusable(false);
                    mEt4.setFocusableInTouchMode(true);
                    mEt4.setFocusable(true);
                    mEt4.requestFocus();
                    mEt4.setSelection(0);

                }
            }
        });

        mEt4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && TextAndExportUtils.trimmedLength(s) > 0) {
                    st4 = s.toString();

                    // Boxes holding 1, 2, 3 and 4 give "1234", which must equal the stored
                    // preference exactly.
                    String psw = st1 + st2 + st3 + st4;

                    // If no passcode is stored, password is null and equals fails, so every
                    // attempt counts as a mismatch.
                    String password = sp.getString("password", null);
                    if (psw != null) {
                        if (psw.equals(password)) {
                            error_count = 0;
                            // commit writes synchronously, so the reset is stored before the next
                            // screen opens.
                            sp.edit().putInt("security_login_failed_attempts", error_count).commit();
                            String[] currency_strings = getResources().getStringArray(R.array.currency_name);
                            String[] currency_symbols = getResources().getStringArray(R.array.currency_symbol);
                            List<String> currency_list = Arrays.asList(currency_strings);
                            // Also sets the user id on MyApplication; it is null when no userID
                            // preference exists.
                            String userID = MyApplication.userId = sp.getString("userID", null);
                            Cursor currency_cursor = databaseHelper.getSettingsCursor(userID);
                            // The two arrays are parallel: the code's position in currency_name
                            // picks the symbol at the same position, so a code at index 2 gives
                            // currency_symbols[2]. An empty or unknown code, or no row at all,
                            // leaves the symbol as it was.
                            if (currency_cursor.getCount()>0){
                                MyApplication.userEmail =StringAndPrefsUtils.firstRowString(currency_cursor,"data_user_email");
                                MyApplication.loginState = currency_cursor.getInt(currency_cursor.getColumnIndex("login_state"));
                                MyApplication.setupState = currency_cursor.getInt(currency_cursor.getColumnIndex("setup_state"));
                                String currency_code = currency_cursor.getString(currency_cursor.getColumnIndex("data_currency"));
                                if (!TextUtils.isEmpty(currency_code)){
                                    int index = currency_list.indexOf(currency_code);
                                    if (index >= 0) {
                                        MyApplication.currencySymbol =currency_symbols[index];
                                    }
                                }
                            }
                            // Closed whether or not a row was found.
                            currency_cursor.close();

                            Intent intent ;

                            // With no user id the app goes to StartActivity, carrying any login
                            // type. Otherwise MainActivity gets the invoice action, the data id
                            // (possibly null) and the remind date.
                            if (TextUtils.isEmpty(MyApplication.userId)) {
                                intent = new Intent(SecurityLoginActivity.this, StartActivity.class);
                                if (loginType>=0) {
                                    intent.putExtra("login_type", loginType);
                                }
                            } else {
                                intent = new Intent(SecurityLoginActivity.this, MainActivity.class);

                                intent.putExtra("action", "show_invoice_details");
                                intent.putExtra("data_id", dataId);
                                intent.putExtra("remindDate",remindDate);
                            }

                            startActivity(intent);
                            finish();
                        } else {
                            // Clearing the boxes fires their watchers with empty text, which the
                            // length check ignores, so focus is moved back to box 1 by hand.
                            mEt1.setText("");
                            mEt2.setText("");
                            mEt3.setText("");
                            mEt4.setText("");
                            mEt4.setFocusable(false);
                            mEt1.setFocusableInTouchMode(true);
                            mEt1.setFocusable(true);
                            mEt1.setFocusable(true);
                            mEt1.requestFocus();
                            // Counts 0 to 5 show a toast and add one, so the seventh wrong entry
                            // from a fresh count reaches this branch. From then on the count stops
                            // rising, and the logout dialog appears only if a user email is known.
                            if(error_count>=6)
                            {
                                if (!TextUtils.isEmpty(MyApplication.userEmail)) {
                                    final androidx.appcompat.app.AlertDialog.Builder rebuildBuilder = new androidx.appcompat.app.AlertDialog.Builder(SecurityLoginActivity.this);
                                    View view = LayoutInflater.from(SecurityLoginActivity.this).inflate(R.layout.dialog_layout, null);
                                    TextView titleTv = view.findViewById(R.id.title_tv);
                                    TextView contentTv = view.findViewById(R.id.msg_tv);
                                    titleTv.setText(R.string.log_out_title);
                                    contentTv.setText(R.string.log_out_msg);
                                    rebuildBuilder.setView(view);
                                    // OK hands control to SecurityLogoutListener; with cancelling
                                    // turned off, OK is the only way out of the dialog.
                                    rebuildBuilder.setPositiveButton(R.string.ok, new SecurityLogoutListener(SecurityLoginActivity.this));
                                    // the dialog cannot be cancelled
                                    rebuildBuilder.setCancelable(false);
                                    rebuildBuilder.create().show();

                                }

                            }else{
                                Toast.makeText(SecurityLoginActivity.this, R.string.password_not_match, Toast.LENGTH_LONG).show();
                                error_count++;
                                // Persisted at once so closing and reopening the screen keeps the
                                // count.
                                sp.edit().putInt("security_login_failed_attempts", error_count).commit();
                            }
                        }
                    }
                }
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In box 1, delete clears that box. In boxes 2 to 4, it clears the current box, makes it
        // unfocusable, and moves focus to the previous box while clearing it too; for example,
        // delete in box 3 clears boxes 3 and 2 and leaves the cursor in box 2.
        if(keyCode==KeyEvent.KEYCODE_DEL&&event.getAction()==KeyEvent.ACTION_DOWN) {
            if (mEt1.isFocused()){

                mEt1.setText("");

            }else if (mEt2.isFocused()){
                mEt2.setText("");
                mEt2.setFocusable(false);
                mEt1.setFocusableInTouchMode(true);
                mEt1.setFocusable(true);
                mEt1.requestFocus();
                if (mEt1.getText()!=null&& TextAndExportUtils.trimmedTextLength(mEt1)>0){
                    mEt1.setText("");
                }
                mEt1.setSelection(0);
            }else if (mEt3.isFocused()){
                mEt3.setText("");
                mEt3.setFocusable(false);
                mEt2.setFocusableInTouchMode(true);
                mEt2.setFocusable(true);
                mEt2.requestFocus();
                if (mEt2.getText()!=null&& TextAndExportUtils.trimmedTextLength(mEt2)>0){
                    mEt2.setText("");
                }
                mEt2.setSelection(0);
            }else if (mEt4.isFocused()){
                mEt4.setText("");
                mEt4.setFocusable(false);
                mEt3.setFocusableInTouchMode(true);
                mEt3.setFocusable(true);
                mEt3.requestFocus();
                if (mEt3.getText()!=null&& TextAndExportUtils.trimmedTextLength(mEt3)>0){
                    mEt3.setText("");
                }
                mEt3.setSelection(0);
            }

        }
        // Every key event still goes to the superclass after any clearing, so default key handling
        // runs as well.
        return super.onKeyDown(keyCode, event);
    }
}
