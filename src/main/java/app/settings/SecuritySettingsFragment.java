/*
 * Security settings screen that shows either a no-password panel or a has-password panel,
 * depending on whether the "password" preference is empty. Its three buttons open password
 * fragments on top of it in R.id.setting_frame, and each fragment is told what to do through a
 * "psw_action" argument. onSelected, from SelectionListener, swaps the panels and, for 906, clears
 * the stored password. The password is read once in onCreate, so later panel changes come only
 * from onSelected.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Objects;

import app.callback.SelectionListener;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

public final class SecuritySettingsFragment extends NoClickFragment implements View.OnClickListener, SelectionListener {
    public Context context;
    public LinearLayout noPasswordLayout;
    public LinearLayout hasPasswordLayout;
    public SharedPreferences prefs;
    /**
     * Read once in onCreate and used only to pick the starting panel.
     */
    public String password;

    /**
     * 905 switches to the has-password layout. 906 first passes the "password" key with null to
     * StringAndPrefsUtils.commitString, then shows the no-password layout. Any other code is ignored.
     */
    @Override
    public void onSelected(int action) {
        switch (action) {
            //password event
            case 905:
                // Only visibility changes here; the password field keeps the value read in
                // onCreate.
                noPasswordLayout.setVisibility(View.GONE);
                hasPasswordLayout.setVisibility(View.VISIBLE);
                break;
            case 906:
                StringAndPrefsUtils.commitString(prefs, "password", null);
                noPasswordLayout.setVisibility(View.VISIBLE);
                hasPasswordLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getAppPreferences(context);
        // This is null when no password was ever stored; TextUtils.isEmpty treats null and an
        // empty string alike.
        password = prefs.getString("password", null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.activity_security, container, false);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Centers the title TextView by matching the security string, as the currency screen does.
        // No title is set here, so only a toolbar whose title already equals that string is
        // changed.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);

            if (child instanceof TextView) {
                TextView title = (TextView) child;
                if (context.getResources().getString(R.string.security).equals(title.getText())) {
                    title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    title.setLayoutParams(layoutParams);
                }
            }
        }
        TextView digitalOnTv = view.findViewById(R.id.true_on_bt);
        TextView digitalOffTv = view.findViewById(R.id.turn_off_bt);
        TextView changePassTv = view.findViewById(R.id.change_bt);

        noPasswordLayout = view.findViewById(R.id.no_psw_ll);
        hasPasswordLayout = view.findViewById(R.id.has_psw_ll);

        // With no password, only the has-password panel is hidden; the no-password panel keeps its
        // visibility from the layout.
        if (TextUtils.isEmpty(password)) {
            hasPasswordLayout.setVisibility(View.GONE);
        } else {
            noPasswordLayout.setVisibility(View.GONE);
            hasPasswordLayout.setVisibility(View.VISIBLE);
        }
        digitalOnTv.setOnClickListener(this);
        digitalOffTv.setOnClickListener(this);
        changePassTv.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Turning on goes straight to PasswordFragment with action 0; turning off (2) and
            // changing (1) first open PasswordConfirmFragment.
            case R.id.true_on_bt:
                Fragment password = new PasswordFragment();
                Bundle passArgs = new Bundle();
                passArgs.putInt("psw_action", 0);
                password.setArguments(passArgs);
                // getFragmentManager returns null when the fragment is not attached, and
                // requireNonNull turns that into an immediate NullPointerException before
                // beginTransaction is called.
                FragmentManager manager = getFragmentManager();
                Objects.requireNonNull(manager);
                FragmentTransaction transaction = manager.beginTransaction();
                // Using add rather than replace keeps this fragment underneath, and the
                // transaction is not put on the back stack.
                transaction.add(R.id.setting_frame, password, null);
                transaction.show(password);
                transaction.commit();
                break;
            case R.id.turn_off_bt:
                // Uses the same transaction pattern as above, with action 2.
                Fragment confirm = new PasswordConfirmFragment();
                Bundle args = new Bundle();
                args.putInt("psw_action", 2);
                confirm.setArguments(args);

                FragmentManager managerOff = getFragmentManager();
                Objects.requireNonNull(managerOff);
                FragmentTransaction transactionOff = managerOff.beginTransaction();
                transactionOff.add(R.id.setting_frame, confirm, null);
                transactionOff.show(confirm);
                transactionOff.commit();
                break;
            case R.id.change_bt:
                // Uses the same transaction pattern, with action 1.
                Fragment confirmChange = new PasswordConfirmFragment();
                Bundle argsChange = new Bundle();
                argsChange.putInt("psw_action", 1);
                confirmChange.setArguments(argsChange);

                FragmentManager managerChange = getFragmentManager();
                Objects.requireNonNull(managerChange);
                FragmentTransaction transactionChange = managerChange.beginTransaction();
                transactionChange.add(R.id.setting_frame, confirmChange, null);
                transactionChange.show(confirmChange);
                transactionChange.commit();
                break;
        }
    }
}
