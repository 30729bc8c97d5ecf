/*
 * Shows the about screen: the app name in a medium Roboto font loaded from assets, a label with
 * the app's version name, and a policy row that opens a web page through the system. Any options
 * item, including the home button, closes the screen.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;

public class AboutActivity extends BaseActivity {
    public TextView appNameView;
    public TextView versionView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setTitle(R.string.about);
        // The font is loaded from the app's assets each time the screen is created;
        // createFromAsset throws if no asset exists at this exact path.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        TextView policyTv = (TextView) findViewById(R.id.policy_tv);
        appNameView = ((TextView) findViewById(R.id.app_name_tv));
        versionView = ((TextView) findViewById(R.id.version_tv));

        appNameView.setTypeface(typeface);

        String appName = AppUtils.getAppVersionName(this);

        // Builds the label from the localized "version" string, a space, then the version name
        // returned by AppUtils.
        versionView.setText(getResources().getString(R.string.version) + " " + appName);

        policyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web URI lets the system choose a browser; if no app can
                // handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"));
                AboutActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen, not just home.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
