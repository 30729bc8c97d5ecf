/*
 * Edits a default comment passed in through the "comment" extra and returns it on save. A text
 * watcher caps the text at 1000 characters and shows the running count, and Save sends the trimmed
 * text back under the same "comment" key with RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.list.PasswordLockActivity;

import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.invoice.AppUtils;
import android.view.View;

public class DefaultCommentActivityTab extends PasswordLockActivity {
    public TextView countView;
    public EditText commentEdit;
    /**
     * Initial text from the launching intent; null when the extra is absent.
     */
    public String comment;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_default_comment);
        setDialogSize();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("comment")) {
            comment = intent.getStringExtra("comment");
        }
        ((AppBarLayout) findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        commentEdit = (EditText) findViewById(R.id.comment_et);
        countView = (TextView) findViewById(R.id.num_tv);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
                // limit the comment to 1000 characters and show the count
                long length = editable.length();
                // Cutting the text calls setText, which runs this watcher again with exactly 1000
                // characters; e.g. pasting to reach 1005 keeps the first 1000 and shows 1000/1000.
                if (length > 1000L) {
                    String text = editable.toString().substring(0, 1000);
                    DefaultCommentActivityTab.this.commentEdit.setText(text);
                    DefaultCommentActivityTab.this.countView.setText("1000/1000");
                } else {
                    DefaultCommentActivityTab.this.countView.setText(length + "/1000");
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public final void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // Set after the watcher is attached so the counter shows the initial length; a null
        // comment gives empty text and 0/1000.
        commentEdit.setText(comment);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.save) {
                // The empty string is used only when getText returns null.
                String text = commentEdit.getText() != null ? AppUtils.getTrimmedText(commentEdit) : "";
                Intent intent = new Intent();
                intent.putExtra("comment", text);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // Back finishes without setResult, so the caller receives RESULT_CANCELED and no
            // comment.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
