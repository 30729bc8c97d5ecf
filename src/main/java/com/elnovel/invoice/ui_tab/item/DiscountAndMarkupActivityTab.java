/*
 * Edits a discount or markup for an invoice line and returns it to the caller. The incoming extras
 * set whether it is a discount or a markup, whether the amount is a percent or a currency value,
 * the starting value and the row position. The two toggle pairs only change those flags and
 * restyle the buttons, while the text field is reparsed whenever the amount type changes and again
 * on save. Save sends every value back in a "data" bundle under the same keys it was read from.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.list.PasswordLockActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscountAndMarkupActivityTab extends PasswordLockActivity {

  /** discount / markup toggle buttons */
  public TextView discountButton, markupButton;
  public AmountEditText amountEditText;
  public TextView percentButton, currencyButton;
  /**
   * 0 selects discount and any other value selects markup, as read by updateDiscountStyle.
   */
  public int discountStyle = 0;
  /**
   * 0 means percent and 1 means an amount prefixed with MyApplication.currencySymbol; defaults to 1 when the
   * caller passes nothing.
   */
  public int currencyStyle = 1;
  public double discountValue;
  /**
   * Row index handed in by the caller and sent back unchanged on save, so the caller can tell
   * which line was edited; -1 when none was given.
   */
  public int position = -1;

  /**
   * Reads the current number out of the field, then restyles the two type buttons and rewrites the
   * field in the new format. For example "$12,5" becomes "$12.5", the pattern finds "12.5" and
   * discountValue becomes 12.5; switching to percent then shows "12.5%". Because the double is
   * concatenated directly, a value of 10 is shown as "10.0%". When no number is found the previous
   * discountValue stays, and a value of 0 or less clears the field so only the hint shows.
   */
  public final void updateAmountTypeStyle() {
    if (amountEditText.getText() != null) {
      try {
        // take the first number in the input, accepting ',' as decimal separator
        String discountText = amountEditText.getText().toString();
        Pattern pt = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
        discountText = discountText.replace(",", ".");
        Matcher mt = pt.matcher(discountText);
        if (mt.find()) {
          discountValue = Double.parseDouble(mt.group());
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    if (currencyStyle == 0) {
      percentButton.setBackground(getResources().getDrawable(R.drawable.white_round_item));
      currencyButton.setBackgroundDrawable(null);
      if (discountValue > 0) {
        amountEditText.setText(discountValue + "%");
      } else {
        amountEditText.setText("");
      }
      currencyButton.setTextColor(getResources().getColor(R.color.text_light_gray));
      percentButton.setTextColor(getResources().getColor(R.color.theme_blue));
    } else {
      currencyButton.setBackground(getResources().getDrawable(R.drawable.white_round_item));
      percentButton.setBackgroundDrawable(null);
      if (discountValue > 0) {
        amountEditText.setText(MyApplication.currencySymbol + discountValue);
      } else {
        amountEditText.setText("");
      }
      percentButton.setTextColor(getResources().getColor(R.color.text_light_gray));
      currencyButton.setTextColor(getResources().getColor(R.color.theme_blue));
    }
  }

  /**
   * Highlights whichever of the discount and markup buttons discountStyle selects and greys the
   * other; it changes no values.
   */
  public final void updateDiscountStyle() {
    if (discountStyle == 0) {
      discountButton.setBackground(getResources().getDrawable(R.drawable.white_round_item));
      markupButton.setBackgroundDrawable(null);
      discountButton.setTextColor(getResources().getColor(R.color.theme_blue));
      markupButton.setTextColor(getResources().getColor(R.color.text_light_gray));
    } else {
      markupButton.setBackground(getResources().getDrawable(R.drawable.white_round_item));
      discountButton.setBackgroundDrawable(null);
      discountButton.setTextColor(getResources().getColor(R.color.text_light_gray));
      markupButton.setTextColor(getResources().getColor(R.color.theme_blue));
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_discount_markup);
    setDialogSize();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    Intent intent = getIntent();
    if (intent != null) {
      // These defaults match the field initialisers: discount, with a currency amount.
      discountStyle = intent.getIntExtra("discount_style", 0);
      currencyStyle = intent.getIntExtra("currency_style", 1);
      if (intent.hasExtra("discount_value")) {
        discountValue = intent.getDoubleExtra("discount_value", 0);
      }
      if (intent.hasExtra("position")) {
        position = intent.getIntExtra("position", -1);
      }
    }
    // The views must be found before the update methods below, which dereference these fields.
    discountButton = (TextView) findViewById(R.id.discount_bt);
    markupButton = (TextView) findViewById(R.id.markup_bt);
    amountEditText = (AmountEditText) findViewById(R.id.amount_et);
    percentButton = (TextView) findViewById(R.id.amount_type_1);
    currencyButton = (TextView) findViewById(R.id.amount_type_2);
    updateDiscountStyle();
    currencyButton.setText(MyApplication.currencySymbol);
    updateAmountTypeStyle();
    // Repeats the formatting done by updateAmountTypeStyle and also sets a hint matching the
    // amount type, which that method does not do.
    if (discountValue > 0) {
      if (currencyStyle == 0) {
        amountEditText.setText(discountValue + "%");
        amountEditText.setHint("0.0%");
      } else {
        amountEditText.setText(MyApplication.currencySymbol + discountValue);
        amountEditText.setHint(MyApplication.currencySymbol + "0.0");
      }
    }
    // The discount and markup toggles only change the flag and the styling; the amount field is
    // left untouched.
    discountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        discountStyle = 0;
        updateDiscountStyle();
      }
    });
    markupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        discountStyle = 1;
        updateDiscountStyle();
      }
    });
    // Switching the amount type keeps the number and only changes how it is shown, so 12.5%
    // becomes the currency symbol followed by 12.5.
    percentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currencyStyle = 0;
        amountEditText.setHint("0.0%");
        updateAmountTypeStyle();
      }
    });
    currencyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currencyStyle = 1;
        amountEditText.setHint(MyApplication.currencySymbol + "0.0");
        updateAmountTypeStyle();
      }
    });
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_save_text, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    case R.id.save:
      // Parsed again because the user may have typed since the last type switch. Taking only the
      // first number drops the "%" or prefix, and an empty field saves 0.
      if (amountEditText.getText() != null) {
        try {
          String discountText = amountEditText.getText().toString();
          Pattern pt = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
          discountText = discountText.replace(",", ".");
          Matcher mt = pt.matcher(discountText);
          if (mt.find()) {
            discountValue = Double.parseDouble(mt.group());
          } else {
            discountValue = 0;
          }
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      // The keys mirror the extras read in onCreate, so the result can be fed back in to reopen
      // the same state.
      bundle.putInt("discount_style", discountStyle);
      bundle.putInt("currency_style", currencyStyle);
      bundle.putDouble("discount_value", discountValue);
      bundle.putInt("position", position);
      intent.putExtra("data", bundle);
      setResult(RESULT_OK, intent);
      finish();
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }
}
