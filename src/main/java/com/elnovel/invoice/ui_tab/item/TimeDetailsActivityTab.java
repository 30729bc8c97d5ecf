package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.expense.TimeDetailsFragment;
import app.list.PasswordLockActivity;

/**
 * Tablet screen of one time entry, opened where no detail pane exists (search results). It shows
 * the tablet time-entry view, TimeDetailsFragment, for the "data_id" extra in a dialog-sized
 * window. When the view closes itself (entry deleted or saved as new) the screen ends with
 * RESULT_OK so the caller reloads.
 */
public class TimeDetailsActivityTab extends PasswordLockActivity {
    public FrameLayout frame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        frame.setId(View.generateViewId());
        setContentView(frame);
        getSupportActionBar().setTitle(com.elnovel.invoicepro.a.R.string.time_entry_details);
        setDialogSize();
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof TimeDetailsFragment && !isFinishing() && !isChangingConfigurations()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            args.putString("data_id", intent.getStringExtra("data_id"));
            Fragment fragment = new TimeDetailsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment, "detail").commit();
        }
    }
}
