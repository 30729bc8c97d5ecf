/*
 * Keeps at most two digits after the decimal point in the first number typed. After every change
 * the watcher finds the first run of digits with an optional point and fraction. If that fraction
 * is longer than two digits, it cuts the extra digits and writes the text back with whatever came
 * before and after the number.
 */
package com.elnovel.invoice.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 仅仅限制金额：如：99.99
 */

public class AmountEditText extends AppCompatEditText {

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null) {
                    return;
                }
                // pre and tail are cut from this trimmed copy, so leading and trailing spaces are
                // dropped whenever the text is rewritten.
                String text = editable.toString().trim();
                Pattern p = Pattern.compile( "[0-9]+\\.{0,1}[0-9]*");
                if (getText() == null) {
                    return;
                }
                try {
                    Matcher m = p.matcher(getText().toString());
                    if (m.find()) {
                        String find_str = m.group();
                        // The matched number is located with lastIndexOf in the trimmed text, and
                        // the text on either side of it becomes pre and tail.
                        String pre = text.substring(0, text.lastIndexOf(find_str));
                        String tail = text.substring(text.lastIndexOf(find_str) + find_str.length());
                        if (find_str.contains(".")) {
                            // Example: "12.345" has its point at 2 and length 6 > 5, so it is cut
                            // to "12.34"; "12.34" has length 5 and is left alone.
                            if (find_str.length() > find_str.indexOf(".") + 3) { //最多保留两位小数
                                find_str = find_str.substring(0, find_str.indexOf(".") + 3);

                                String newString = find_str;
                                if (!TextUtils.isEmpty(pre)) {
                                    newString = pre + newString;
                                }
                                if (!TextUtils.isEmpty(tail)) {
                                    newString = newString + tail;
                                }
                                // setText fires this watcher again; the second pass finds at most
                                // two decimals and changes nothing, so the recursion stops after
                                // one step.
                                setText(newString);
                                if (!TextUtils.isEmpty(tail)) {
                                    // Puts the cursor just before the tail so typing continues
                                    // right after the shortened number; without a tail it goes to
                                    // the end.
                                    setSelection(newString.lastIndexOf(tail));
                                } else {
                                    setSelection(newString.length());
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException ne){
                    ne.printStackTrace();
                }
            }
        });

    }
}
