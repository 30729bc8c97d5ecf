/*
 * Edits a default comment passed in through the "comment" intent extra, capping it at 1000
 * characters with a live "n/1000" counter. Save returns the trimmed text under the same extra with
 * RESULT_OK.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.AppUtils;

import base.BaseActivity;

import com.elnovel.invoicepro.a.R;

public class DefaultCommentActivity extends BaseActivity {
    /**
     * Stays null when the launching intent has no "comment" extra.
     */
    public String initialComment;
    public EditText commentInput;
    public TextView charCountView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_comment);

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            if (launchIntent.hasExtra("comment")) {
                initialComment = launchIntent.getStringExtra("comment");
            }
        }

        getSupportActionBar().setTitle(R.string.default_comments);

        commentInput = (EditText) findViewById(R.id.comment_et);
        charCountView = (TextView) findViewById(R.id.num_tv);

        // The watcher is attached before the initial setText, so the counter is filled in for the
        // starting text too.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Over 1000 characters, only the first 1000 are kept: pasting up to 1004 leaves
                // 1000. That setText runs this method again with length 1000, which takes the else
                // branch and writes the same "1000/1000".
                long count = s.length();
                if (count > 1000) {
                    String comment = s.toString().substring(0, 1000);
                    commentInput.setText(comment);
                    charCountView.setText("1000/1000");
                } else {
                    charCountView.setText(count + "/1000");
                }
            }
        });

        commentInput.setText(initialComment);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes without calling setResult, so the caller receives no comment extra.
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.save: {
                // Falls back to an empty string when getText is null. The trimmed text is returned
                // under "comment", the key read at launch.
                String newComment = "";
                if (commentInput.getText() != null) {
                    newComment = AppUtils.getTrimmedText(commentInput);
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("comment", newComment);
                setResult(RESULT_OK, resultIntent);

                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
