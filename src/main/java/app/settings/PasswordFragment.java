/*
 * Collects a four-digit code through four single-character boxes, twice, and saves it to
 * preferences under "password" when both entries match. Focus moves box by box: each box's watcher
 * stores its character in the first or confirm slot depending on isFirstEntry, then makes itself
 * unfocusable and focuses the next box. The fourth box ends a pass. After the first pass it clears
 * the boxes and switches to confirm mode; after the confirm pass it compares the two codes, then
 * either saves, notifies the host and removes the fragment, or clears the boxes for another
 * confirm try.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.callback.VisibilityListener;
import app.list.NoClickFragment;
import app.util.AppUtils;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;
import android.view.Gravity;

public final class PasswordFragment extends NoClickFragment {
    public Context context;
    public SharedPreferences prefs;
    public EditText firstInput;
    public EditText secondInput;
    public EditText thirdInput;
    public EditText fourthInput;
    public TextView titleView;
    /**
     * Characters from the first pass, one per box, joined in box order to form the code.
     */
    public String firstDigit1;
    public String firstDigit2;
    public String firstDigit3;
    public String firstDigit4;
    /**
     * Characters from the confirm pass, overwritten on each retry.
     */
    public String confirmDigit1;
    public String confirmDigit2;
    public String confirmDigit3;
    public String confirmDigit4;
    /**
     * True during the first pass. It becomes false once the fourth box is filled and is never set
     * back, so a mismatch retries only the confirm pass.
     */
    public Boolean isFirstEntry = true;
    /**
     * Comes from the psw_action argument and defaults to 0 when absent. 0 shows set-password
     * titles and 1 shows change-password titles; both save the code.
     */
    public int action = 0;
    public VisibilityListener callback;

    public PasswordFragment() {
    }

    @Override
    public final void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
        // The host context must implement VisibilityListener; otherwise this cast throws when the
        // fragment attaches.
        this.callback = (VisibilityListener)c;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = AppUtils.getAppPreferences(this.context);
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("psw_action")) {
            this.action = bundle.getInt("psw_action", 0);
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_set_psw, container, false);
        AppBarLayout appbar = (AppBarLayout)root.findViewById(R.id.appbar);
        appbar.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_back);
        int i = 0;
        // Finds the toolbar's child TextView whose text equals the account string, centers its
        // text and gives it new vertically centered layout params. This loop runs before setTitle
        // below.
        for(int size = toolbar.getChildCount(); i < size; ++i) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                TextView temp = (TextView)view;
                String title = context.getResources().getString(R.string.account);
                if (title.equals(temp.getText())) {
                    temp.setGravity(Gravity.CENTER);
                    Toolbar.LayoutParams lp = new Toolbar.LayoutParams(-1);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    temp.setLayoutParams(lp);
                }
            }
        }

        // Back navigation removes this fragment without saving anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction at = app.outline.StringAndPrefsUtils.beginTransaction(fm, fm);
                at.remove(PasswordFragment.this);
                at.commit();
            }
        });
        this.titleView = (TextView)root.findViewById(R.id.title_tv);
        if (action == 0) {
            toolbar.setTitle(R.string.set_psw);
            this.titleView.setText(R.string.enter_psw);
        } else if (action == 1) {
            toolbar.setTitle(R.string.change_psw);
            this.titleView.setText(R.string.enter_new_psw);
        }

        this.firstInput = (EditText)root.findViewById(R.id.et_1);
        this.secondInput = (EditText)root.findViewById(R.id.et_2);
        this.thirdInput = (EditText)root.findViewById(R.id.et_3);
        this.fourthInput = (EditText)root.findViewById(R.id.et_4);
        // Only the first box can take focus at the start, so digits must be entered in order; each
        // watcher unlocks the next box.
        this.secondInput.setFocusable(false);
        this.thirdInput.setFocusable(false);
        this.fourthInput.setFocusable(false);
        this.firstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence words, int begin, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence words, int begin, int before, int size) {
            }

            @Override
            public void afterTextChanged(Editable edit_text) {
                // Clearing a box with setText("") also calls this watcher. The length check skips
                // those empty calls, so stored characters are left alone.
                if (edit_text != null && app.outline.TextAndExportUtils.trimmedLength(edit_text) > 0) {
                    if (PasswordFragment.this.isFirstEntry) {
                        PasswordFragment.this.firstDigit1 = edit_text.toString();
                    } else {
                        PasswordFragment.this.confirmDigit1 = edit_text.toString();
                    }

                    // Locks this box and hands focus to the second one, so the next character goes
                    // into the second box.
                    PasswordFragment.this.firstInput.setFocusable(false);
                    PasswordFragment.this.secondInput.setFocusableInTouchMode(true);
                    PasswordFragment.this.secondInput.setFocusable(true);
                    PasswordFragment.this.secondInput.requestFocus();
                    PasswordFragment.this.secondInput.setSelection(0);
                }

            }
        });
        this.secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence words, int begin, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence words, int begin, int before, int size) {
            }

            @Override
            public void afterTextChanged(Editable edit_text) {
                if (edit_text != null && app.outline.TextAndExportUtils.trimmedLength(edit_text) > 0) {
                    if (PasswordFragment.this.isFirstEntry) {
                        PasswordFragment.this.firstDigit2 = edit_text.toString();
                    } else {
                        PasswordFragment.this.confirmDigit2 = edit_text.toString();
                    }

                    PasswordFragment.this.secondInput.setFocusable(false);
                    PasswordFragment.this.thirdInput.setFocusableInTouchMode(true);
                    PasswordFragment.this.thirdInput.setFocusable(true);
                    PasswordFragment.this.thirdInput.requestFocus();
                    PasswordFragment.this.thirdInput.setSelection(0);
                }

            }
        });
        this.thirdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence words, int begin, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence words, int begin, int before, int size) {
            }

            @Override
            public void afterTextChanged(Editable edit_text) {
                if (edit_text != null && app.outline.TextAndExportUtils.trimmedLength(edit_text) > 0) {
                    if (PasswordFragment.this.isFirstEntry) {
                        PasswordFragment.this.firstDigit3 = edit_text.toString();
                    } else {
                        PasswordFragment.this.confirmDigit3 = edit_text.toString();
                    }

                    PasswordFragment.this.thirdInput.setFocusable(false);
                    PasswordFragment.this.fourthInput.setFocusableInTouchMode(true);
                    PasswordFragment.this.fourthInput.setFocusable(true);
                    PasswordFragment.this.fourthInput.requestFocus();
                    PasswordFragment.this.fourthInput.setSelection(0);
                }

            }
        });
        this.fourthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence words, int begin, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence words, int begin, int before, int size) {
            }

            @Override
            public void afterTextChanged(Editable edit_text) {
                if (edit_text != null && app.outline.TextAndExportUtils.trimmedLength(edit_text) > 0) {
                    if (PasswordFragment.this.isFirstEntry) {
                        // first pass done: ask the user to enter the code again
                        PasswordFragment.this.firstDigit4 = edit_text.toString();
                        PasswordFragment.this.titleView.setText(PasswordFragment.this.getResources().getString(R.string.confirm_psw));
                        // These setText calls re-enter the box watchers, this one included, with
                        // empty text, which the length check ignores. That is why flipping
                        // isFirstEntry afterwards is harmless.
                        PasswordFragment.this.firstInput.setText("");
                        PasswordFragment.this.secondInput.setText("");
                        PasswordFragment.this.thirdInput.setText("");
                        PasswordFragment.this.fourthInput.setText("");
                        PasswordFragment.this.isFirstEntry = false;
                        PasswordFragment.this.fourthInput.setFocusable(false);
                        PasswordFragment.this.firstInput.setFocusableInTouchMode(true);
                        PasswordFragment.this.firstInput.setFocusable(true);
                        PasswordFragment.this.firstInput.requestFocus();
                        PasswordFragment.this.firstInput.setSelection(0);
                    } else {
                        PasswordFragment.this.confirmDigit4 = edit_text.toString();
                        // The pieces join in box order: a first pass of 1, 2, 3, 4 gives "1234",
                        // and a confirm pass of 1, 2, 3, 5 gives "1235", which fails the match.
                        String psw1 = PasswordFragment.this.firstDigit1 + PasswordFragment.this.firstDigit2 + PasswordFragment.this.firstDigit3 + PasswordFragment.this.firstDigit4;
                        String psw2 = PasswordFragment.this.confirmDigit1 + PasswordFragment.this.confirmDigit2 + PasswordFragment.this.confirmDigit3 + PasswordFragment.this.confirmDigit4;
                        if (psw1 != null && psw1.equals(psw2)) {
                            // Only actions 0 and 1 write the code, but the host is notified for
                            // any action once the codes match.
                            if (PasswordFragment.this.action == 0 || PasswordFragment.this.action == 1) {
                                app.outline.StringAndPrefsUtils.commitString(PasswordFragment.this.prefs, "password", psw1);
                            }

                            if (PasswordFragment.this.callback != null) {
                                PasswordFragment.this.callback.onPasswordSaved();
                            }

                            // The keyboard is hidden, using the last box's window token, before
                            // the fragment is removed.
                            AppUtils.hideKeyboard(PasswordFragment.this.context, PasswordFragment.this.fourthInput.getWindowToken());
                            androidx.fragment.app.FragmentManager fm = PasswordFragment.this.getFragmentManager();
                            androidx.fragment.app.FragmentTransaction at = app.outline.StringAndPrefsUtils.beginTransaction(fm, fm);
                            at.remove(PasswordFragment.this);
                            at.commit();
                        } else {
                            // On a mismatch the boxes are cleared and focus returns to the first
                            // one. The fragment stays in confirm mode, so the retry is checked
                            // against the first-pass code.
                            PasswordFragment.this.firstInput.setText("");
                            PasswordFragment.this.secondInput.setText("");
                            PasswordFragment.this.thirdInput.setText("");
                            PasswordFragment.this.fourthInput.setText("");
                            PasswordFragment.this.fourthInput.setFocusable(false);
                            PasswordFragment.this.firstInput.setFocusableInTouchMode(true);
                            PasswordFragment.this.firstInput.setFocusable(true);
                            PasswordFragment.this.firstInput.requestFocus();
                            Toast.makeText(PasswordFragment.this.context, PasswordFragment.this.getResources().getString(R.string.psw_not_match), Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });
        // After 500 ms, toggles the soft keyboard through the input method service so it appears
        // once the view is on screen.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)PasswordFragment.this.context.getSystemService("input_method");
                inputManager.toggleSoftInput(1, 2);
            }
        }, 500L);
        return root;
    }
}
