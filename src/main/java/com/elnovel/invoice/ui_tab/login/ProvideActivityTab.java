/*
 * Shows a policy consent screen with no title bar, whose link text has its last 15 characters
 * coloured and underlined and opens the policy page in a browser. Accept stores show_policy as
 * false and moves on to StartActivityTab; deny just finishes.
 */
package com.elnovel.invoice.ui_tab.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class ProvideActivityTab extends BaseActivity {

    public TextView link_tv;

    public TextView accept_tv;

    public TextView deny_tv;

    public SharedPreferences preferences;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The window feature is requested before the content view is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_layout);
        preferences = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        link_tv = (TextView) findViewById(R.id.link_tv);

        accept_tv = (TextView) findViewById(R.id.accept_tv);
        deny_tv = (TextView) findViewById(R.id.deny_tv);

        String link_str = getResources().getString(R.string.link_txt);
        SpannableString spannableString = new SpannableString(link_str);
        // Colours and underlines the last 15 characters; link_txt must be at least 15 characters
        // long, or the negative start makes setSpan throw.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ac_blue)), link_str.length() - 15, link_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), link_str.length() - 15, link_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        link_tv.setText(spannableString);
        link_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed policy address to any app that handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/POLICY_ID"));
                startActivity(intent);
            }
        });

        accept_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps before finish do not start a second screen.
                accept_tv.setEnabled(false);
                // commit writes synchronously, so the flag is saved before the next screen starts.
                preferences.edit().putBoolean("show_policy", false).commit();
                Intent intent = new Intent(ProvideActivityTab.this, StartActivityTab.class);
                startActivity(intent);
                finish();
            }
        });

        deny_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves show_policy as it was and does not start another screen.
                finish();
            }
        });
    }
}
