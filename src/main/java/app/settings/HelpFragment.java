/*
 * Shows the about screen in the settings area: a centered toolbar title, the app name in a font
 * loaded from assets, a version label and a privacy policy button that opens a web page. onAttach
 * keeps the context that onCreateView needs for resources, assets and the version name. Nothing is
 * loaded before the view is created.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.list.NoClickFragment;
import app.util.AppUtils;
import androidx.appcompat.app.ActionBar;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

public final class HelpFragment extends NoClickFragment {
    public Context context;
    public TextView appNameView;
    public TextView versionView;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No setup beyond the base class; all the work happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_help, container, false);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        // Center the toolbar title
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView toolbarTextView = (TextView) view;
                // Only the child whose text equals the about string is centered, with the same
                // full-width layout trick used on the account screen.
                if (context.getResources().getString(R.string.about).equals(toolbarTextView.getText())) {
                    toolbarTextView.setGravity(Gravity.CENTER);
                    ActionBar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    toolbarTextView.setLayoutParams(layoutParams);
                }
            }
        }

        // createFromAsset throws if the font file is missing from assets, and it runs again each
        // time the view is rebuilt.
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        TextView privacyPolicyBtn = rootView.findViewById(R.id.policy_tv);
        appNameView = rootView.findViewById(R.id.app_name_tv);
        versionView = rootView.findViewById(R.id.version_tv);
        appNameView.setTypeface(customFont);

        String versionName = AppUtils.getAppVersionName(context);
        // The label is the localized version word, a space, then the version name from AppUtils.
        String version = context.getResources().getString(R.string.version) + " " + versionName;
        versionView.setText(version);

        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed web address to whichever app handles ACTION_VIEW; startActivity
                // throws ActivityNotFoundException if no app does.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"));
                startActivity(browserIntent);
            }
        });


        return rootView;
    }
}
