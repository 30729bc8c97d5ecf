/*
 * Four-box password check where each EditText takes one entry, then locks itself and passes focus
 * to the next box, so digits are entered strictly in order. When the fourth box is filled, the
 * four stored strings are joined and compared with the "password" preference. On a match,
 * psw_action 1 swaps this page for PasswordFragment, and any other value tells the host through
 * VisibilityListener and removes this page. On a mismatch, all boxes are cleared and input
 * restarts at the first box. The host activity must implement VisibilityListener, because onAttach
 * casts to it.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.callback.VisibilityListener;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;
import androidx.appcompat.app.ActionBar;

/**
 * Password confirm page, checks the four entered digits against the saved password
 *
 */

public final class PasswordConfirmFragment extends NoClickFragment {

    /**
     * Set in onAttach and used by onCreate and by onCreateView and its listeners, so it is only
     * valid once the fragment is attached.
     */
    public Context context;
    public TextView titleText;
    public EditText pswDigit1Edit,pswDigit2Edit,pswDigit3Edit,pswDigit4Edit;
    /**
     * Each string keeps the last non-blank text of its box until the fourth box triggers the
     * comparison.
     */
    public String pswDigit1,pswDigit2, pswDigit3,pswDigit4;
    public SharedPreferences prefs;
    //what to do after a successful check
    public int pswAction;
    public VisibilityListener callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host activity that does not implement VisibilityListener fails here with a
        // ClassCastException as soon as the fragment attaches.
        callback = (VisibilityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            // Missing arguments or a missing key leave pswAction at 0, which after a match takes
            // the notify-and-close branch instead of opening PasswordFragment.
            pswAction = args.getInt("psw_action", 0);
        }
        // Runs after onAttach, so context is already set when the preferences are read.
        prefs = AppUtils.getAppPreferences(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's app bar is shown explicitly and given a back arrow.
        View root = inflater.inflate(R.layout.activity_set_psw, container, false);
        AppBarLayout appBarLayout = (AppBarLayout) root.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_back);
        // Scans the toolbar's children for a TextView whose text equals the account string, then
        // centres it and stretches it to full width so the centre gravity has room to take effect.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                CharSequence t = tv.getText();
                CharSequence title = context.getResources().getString(R.string.account);
                if (title.equals(t)) {
                    tv.setGravity(Gravity.CENTER);

                    ActionBar.LayoutParams p = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT);
                    p.gravity = Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(p);
                }
            }
        }
        // The back arrow only removes this fragment, without calling the callback, so leaving this
        // way reports neither success nor failure to the host.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = StringAndPrefsUtils.beginTransaction(fm, fm);
                ft.remove(PasswordConfirmFragment.this);
                ft.commit();
            }
        });
        toolbar.setTitle(context.getResources().getString(R.string.confirm_the_psw));
        titleText = (TextView) root.findViewById(R.id.title_tv);
        pswDigit1Edit = (EditText) root.findViewById(R.id.et_1);
        pswDigit2Edit = (EditText) root.findViewById(R.id.et_2);
        pswDigit3Edit = (EditText) root.findViewById(R.id.et_3);
        pswDigit4Edit = (EditText) root.findViewById(R.id.et_4);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard so the first box can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

        // Only the first box starts focusable, which forces entry to begin at box 1 and move
        // forward one box at a time.
        pswDigit2Edit.setFocusable(false);
        pswDigit3Edit.setFocusable(false);
        pswDigit4Edit.setFocusable(false);
        titleText.setText(R.string.confirm_the_psw);

        //listen to the digits change
        pswDigit1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text with a trimmedLength of zero is skipped, so the setText("") calls of a
                // mismatch do not move focus along the chain.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    pswDigit1 = s.toString();
                    // Locking this box and unlocking the next hands input along the chain. The
                    // second and third watchers repeat the same steps for the following box.
                    pswDigit1Edit.setFocusable(false);
                    pswDigit2Edit.setFocusableInTouchMode(true);
                    pswDigit2Edit.setFocusable(true);
                    pswDigit2Edit.requestFocus();
                    pswDigit2Edit.setSelection(0);
                }
            }
        });
        pswDigit2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    pswDigit2 = s.toString();
                    pswDigit2Edit.setFocusable(false);
                    pswDigit3Edit.setFocusableInTouchMode(true);
                    pswDigit3Edit.setFocusable(true);
                    pswDigit3Edit.requestFocus();
                    pswDigit3Edit.setSelection(0);
                }
            }
        });
        pswDigit3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    pswDigit3 = s.toString();
                    pswDigit3Edit.setFocusable(false);
                    pswDigit4Edit.setFocusableInTouchMode(true);
                    pswDigit4Edit.setFocusable(true);
                    pswDigit4Edit.requestFocus();
                    pswDigit4Edit.setSelection(0);
                }
            }
        });
        pswDigit4Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    pswDigit4 = s.toString();

                    // A missing password preference gives null, which never matches, so every
                    // attempt then counts as a mismatch.
                    String psw = prefs.getString("password", null);
                    // Example: entries 1, 2, 3 and 4 join to "1234", which must equal the stored
                    // string exactly.
                    String enterPsw = pswDigit1+pswDigit2+ pswDigit3+pswDigit4;

                    // One transaction serves both success branches; the mismatch branch leaves it
                    // uncommitted.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = StringAndPrefsUtils.beginTransaction(fm, fm);
                    if(psw!=null&&psw.equals(enterPsw)){
                        //psw check
                        if (pswAction == 1) {
                            //confirm the psw and open the next page
                            AppUtils.hideKeyboard(context, pswDigit1Edit.getWindowToken());
                            // This page is replaced in setting_frame by PasswordFragment under the
                            // tag "detail". The new fragment receives the same psw_action value,
                            // 1, through its arguments.
                            ft.remove(PasswordConfirmFragment.this);
                            PasswordFragment nextFragment = new PasswordFragment();
                            Bundle nextArgs = new Bundle();
                            nextArgs.putInt("psw_action", pswAction);
                            nextFragment.setArguments(nextArgs);
                            ft.add(R.id.setting_frame, nextFragment, "detail");
                            ft.show(nextFragment);
                            ft.commit();
                        } else {
                            //psw confirmed, notify the host and close this page
                            AppUtils.hideKeyboard(context, pswDigit1Edit.getWindowToken());
                            // The host is told of the confirmed password before this page's
                            // removal is committed.
                            if (callback != null) {
                                callback.onPasswordConfirmed();
                            }
                            ft.remove(PasswordConfirmFragment.this);
                            ft.commit();
                        }
                    }else{
                        //clear the page
                        pswDigit1Edit.setText("");
                        pswDigit2Edit.setText("");
                        pswDigit3Edit.setText("");
                        pswDigit4Edit.setText("");
                        pswDigit1Edit.setFocusableInTouchMode(true);
                        pswDigit1Edit.setFocusable(true);
                        pswDigit1Edit.requestFocus();
                        Toast toast = Toast.makeText(context,
                                getResources()
                                        .getString(R.string.psw_not_match), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });


        return root;
    }

}
