/*
 * Shows the privacy policy prompt. The end of a text view acts as a link that opens the policy
 * page in a browser. Accepting records show_policy as false and opens StartActivity, and denying
 * simply closes the screen.
 */
package com.elnovel.invoice.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class ProvideActivity extends BaseActivity {
    public TextView linkTv;
    public TextView acceptTv;
    public TextView denyTv;
    public SharedPreferences prefs;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_layout);

        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);

        linkTv = findViewById(R.id.link_tv);
        acceptTv = findViewById(R.id.accept_tv);
        denyTv = findViewById(R.id.deny_tv);

// Thêm liên kết để người dùng có thể xem chính sách và điều khoản
        String text_italian = this
                .getResources()
                .getString(R.string.link_txt);

        // The final 15 characters get the link color and an underline, so link_txt must be at
        // least 15 characters long or setSpan gets a negative start. SPAN_EXCLUSIVE_EXCLUSIVE
        // leaves text inserted at either edge unstyled.
        Spannable WordtoSpan_italian = new SpannableString(text_italian);
        // Set Colour
        WordtoSpan_italian.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.ac_blue)),
                (text_italian.length() - 15),
                text_italian.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set Style
        WordtoSpan_italian.setSpan(new UnderlineSpan(), (text_italian.length() - 15), text_italian.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkTv.setText(WordtoSpan_italian);
        // The whole text view responds to taps, not only the styled span.
        linkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent policyI = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy"));
                startActivity(policyI);
            }
        });

        acceptTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from starting another
                // StartActivity, and commit saves the preference synchronously before the screen
                // closes.
                acceptTv.setEnabled(false);
                prefs.edit().putBoolean("show_policy", false).commit();
                Intent intentStart = new Intent(ProvideActivity.this, StartActivity.class);
                startActivity(intentStart);
                finish();
            }
        });

        denyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deny only closes the screen and leaves show_policy unchanged.
                finish();
            }
        });
    }
}
