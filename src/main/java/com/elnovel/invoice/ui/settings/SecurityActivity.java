/*
 * Manages the app passcode from one screen. The "password" entry in the "com.appxy.invoice"
 * preferences decides which of two panels is shown. onClick starts the passcode screens with a
 * "psw_action" code: 0 sets a passcode (request 905), 1 changes it, and 2 turns it off (request
 * 906). onActivityResult swaps the panels on success, and for 906 it also hands null for
 * "password" to commitString.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class SecurityActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout noPasswordLayout, hasPasswordLayout;
    public SharedPreferences preferences;
    public String passcode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        getSupportActionBar().setTitle(R.string.security);
        preferences = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        // A missing entry reads as null, which counts as no passcode.
        passcode = preferences.getString("password", null);
        noPasswordLayout = findViewById(R.id.no_psw_ll);
        hasPasswordLayout = findViewById(R.id.has_psw_ll);
        // In the no-passcode case only the other panel is hidden; noPasswordLayout keeps the
        // visibility given in the layout.
        if (TextUtils.isEmpty(passcode)) {
            hasPasswordLayout.setVisibility(View.GONE);
        } else {
            noPasswordLayout.setVisibility(View.GONE);
            hasPasswordLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only the panels change here; the passcode field read in onCreate is not refreshed.
            case 905:
                if (resultCode == RESULT_OK) {
                    noPasswordLayout.setVisibility(View.GONE);
                    hasPasswordLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 906:
                if (resultCode == RESULT_OK) {
                    // commitString is given null for the "password" key before the no-passcode
                    // panel is shown again.
                    app.outline.StringAndPrefsUtils.commitString(preferences, "password", null);
                    noPasswordLayout.setVisibility(View.VISIBLE);
                    hasPasswordLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.true_on_bt:
                Intent aIntent = new Intent(this, SetPasscodeActivity.class);
                aIntent.putExtra("psw_action", 0);
                startActivityForResult(aIntent, 905);
                break;
            case R.id.change_bt:
                // Change uses startActivity with no request code, so nothing comes back to
                // onActivityResult and the panels stay as they are.
                aIntent = new Intent(this, ConfirmPasscodeActivity.class);
                aIntent.putExtra("psw_action", 1);
                startActivity(aIntent);
                break;
            case R.id.turn_off_bt:
                aIntent = new Intent(this, ConfirmPasscodeActivity.class);
                aIntent.putExtra("psw_action", 2);
                startActivityForResult(aIntent, 906);
                break;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
