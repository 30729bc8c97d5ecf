/*
 * Shows the signed-in user's account screen in the settings area, with the email, password reset,
 * email change, log out and account deletion. onAttach stores the context that onCreate uses to
 * open the preferences and InvoiceDao, and onCreateView wires the clicks. Deletion goes from the
 * toolbar menu to a bottom sheet, then DeleteConfirmClickListener, then a job on the single-thread
 * executor whose worker reports back through AccountHandler with a message code. Both logging out
 * and a successful delete clear the preferences, reset the session fields on MyApplication, call
 * logOut on the database and restart at ActivityEmpty in a cleared task.
 */
package app.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import app.list.NoClickFragment;
import app.util.AppUtils;
import androidx.appcompat.app.ActionBar;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoice.ui_tab.login.ResetPasswordActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountFragment extends NoClickFragment {
    public RelativeLayout passwordLayout;
    public RelativeLayout changeEmailLayout;
    public TextView emailView;
    public TextView logOutView;
    /**
     * Local store; logOut is called on it by the log out button, by the delete worker thread and
     * again by AccountHandler on success.
     */
    public InvoiceDao database;
    /**
     * Set in onAttach; this class, its handler and the listeners it creates all read their Context
     * from here.
     */
    public Context context;
    public static final int NO_ID = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment, so messages posted by the
     * executor worker are handled on that thread rather than on the worker.
     */
    public AccountHandler handler = new AccountHandler(this, Looper.myLooper());
    /**
     * One worker thread created in onCreate, so submitted tasks run one at a time in submission
     * order.
     */
    public ExecutorService executor;
    /**
     * Set when the user confirms deletion; AccountHandler dismisses it on message 3.
     */
    public ProgressDialog progressDialog;
    public SharedPreferences prefs;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs and database are built from the context saved in onAttach, which runs before
        // onCreate.
        prefs = AppUtils.getAppPreferences(context);
        database = new InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout parameters here; the fragment manager attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.activity_account, container, false);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The listener set below never checks the item id, so any item in this menu opens the
        // delete sheet.
        toolbar.inflateMenu(R.menu.menu_delete_account);

        // Center the toolbar title
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView toolbarTextView = (TextView) view;
                // Only the child whose text equals the account string is changed, so any other
                // TextView in the toolbar keeps its layout.
                if (context.getResources().getString(R.string.account).equals(toolbarTextView.getText())) {
                    toolbarTextView.setGravity(Gravity.CENTER);
                    // A full-width title lets the center gravity center the text across the whole
                    // toolbar rather than within the title's own width.
                    ActionBar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    toolbarTextView.setLayoutParams(layoutParams);
                }
            }
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Inflated with no parent because the Dialog supplies the window the view ends up
                // in.
                final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_delete_account_bottom, null, false);
                TextView deleteView = dialogView.findViewById(R.id.delete_tv);
                RelativeLayout cancelLayout = dialogView.findViewById(R.id.cancel_rl);
                Dialog deleteDialog = new Dialog(context, R.style.MyDialog);
                deleteDialog.setContentView(dialogView);
                deleteDialog.create();
                deleteDialog.show();

                deleteView.setOnClickListener(new DeleteConfirmClickListener(AccountFragment.this, deleteDialog));
                cancelLayout.setOnClickListener(new DismissClickListener(deleteDialog));

                Window window = deleteDialog.getWindow();
                // Zero decor padding, bottom gravity, full width and wrap height together pin the
                // dialog to the screen bottom as a sheet, and the transparent background removes
                // the default window frame.
                window.getDecorView().setPadding(0, 0, 0, 0);

                WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.gravity = Gravity.BOTTOM;
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                window.setAttributes(wlp);
                // Returning false leaves the click unconsumed; the sheet is already showing either
                // way.
                return false;
            }
        });

        emailView = rootView.findViewById(R.id.email_tv);
        logOutView = rootView.findViewById(R.id.log_out);
        passwordLayout = rootView.findViewById(R.id.psw_rl);
        changeEmailLayout = rootView.findViewById(R.id.change_email_rl);

        // A null or empty stored email leaves the field with whatever text the layout gives it.
        if (!TextUtils.isEmpty(MyApplication.userEmail)) emailView.setText(MyApplication.userEmail);

        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ResetPasswordActivityTab.class);
                startActivity(intent);
            }
        });

        logOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear has to come first, or it would erase the show_policy flag written on
                // the next line; commit writes synchronously before the session is torn down.
                prefs.edit().clear().commit();
                app.outline.StringAndPrefsUtils.commitBoolean(prefs, "show_policy", false);
                // Resets the in-memory session on MyApplication to its logged-out values,
                // including the default currency symbol.
                MyApplication.userEmail = null;
                MyApplication.userId = null;
                MyApplication.loginState = 0;
                MyApplication.setupState = 0;
                MyApplication.currencySymbol = "$";
                MyApplication.userId = null;
                database.logOut();

                Intent intent = new Intent();
                // CLEAR_TASK with NEW_TASK finishes every activity in the current task, so Back
                // cannot return to the account screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(context, ActivityEmpty.class);
                startActivity(intent);
            }
        });

        changeEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeEmailFragment fragment = new ChangeEmailFragment();
                FragmentManager fragmentManager = getFragmentManager();
                // requireNonNull throws at once if the fragment is no longer attached to a
                // manager.
                FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
                // The new fragment is added on top of this one in setting_frame rather than
                // replacing it, and no back stack entry is made.
                transaction.add(R.id.setting_frame, fragment, null);
                transaction.show(fragment);
                transaction.commit();
            }
        });

        return rootView;
    }

    // Handles the results posted by the account deletion task
    public final class AccountHandler extends Handler {
        /**
         * The fragment whose resources, prefs, dialog and context the messages act on.
         */
        public final AccountFragment fragment;

        public AccountHandler(AccountFragment fragment, Looper looper) {
            super(looper);
            this.fragment = fragment;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes come from the DeleteConfirmClickListener worker: 0 means the user lookup
            // threw, 1 means it found no user, 2 means the delete or local logout threw, and 3
            // means the account was deleted.
            switch (msg.what) {
                case 0:
                    AccountFragment.showToast(fragment, fragment.getResources().getString(R.string.account_delete_again));
                    break;
                case 1:
                    AccountFragment.showToast(fragment, fragment.getResources().getString(R.string.account_delete_not_found));
                    break;
                case 2:
                    AccountFragment.showToast(fragment, fragment.getResources().getString(R.string.delete_account_failed));
                    break;
                case 3:
                    // The null check covers a message arriving when no progress dialog was set.
                    if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                        fragment.progressDialog.dismiss();
                    }

                    // Same teardown as the log out button, run here after the remote delete
                    // succeeded.
                    fragment.prefs.edit().clear().commit();
                    app.outline.StringAndPrefsUtils.commitBoolean(fragment.prefs, "show_policy", false);
                    MyApplication.userEmail = null;
                    MyApplication.userId = null;
                    MyApplication.loginState = 0;
                    MyApplication.setupState = 0;
                    MyApplication.currencySymbol = "$";
                    fragment.database.logOut();

                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(fragment.context, ActivityEmpty.class);
                    fragment.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Static helper that reads the context off the given fragment; LENGTH_LONG keeps the deletion
     * outcome on screen longer.
     */
    public static void showToast(AccountFragment fragment, String prompt) {
        Toast.makeText(fragment.context, prompt, Toast.LENGTH_LONG).show();
    }
}
