package com.elnovel.invoice.ui.item;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discount and Markup Entry Activity
 */
public class DiscountAndMarkupActivity extends BaseActivity {
 
    /**
     * Sent back as "discount_style"; any value other than DISCOUNT shows markup as selected.
     */
    public int discountStyle = 0;  // 0 typically represents "Discount"
    private static final int DISCOUNT = 0;
    private static final int MARKUP = 1;
 
    /**
     * Sent back as "currency_style"; only PERCENTAGE (0) gets percent formatting, any other value
     * is treated as currency.
     */
    public int currencyStyle = 1;  // 1 typically represents "Currency"
    private static final int CURRENCY = 1;
    private static final int PERCENTAGE = 0;
 
    public TextView discountButton, markupButton, amountTypeCurrency, amountTypePercent;
    public AmountEditText amountEdit;
    /**
     * Always stored as a non-negative magnitude, since the parse pattern accepts no sign; whether
     * it is a discount or a markup is carried by discountStyle.
     */
    public double discountValue;
    /**
     * Passed through unchanged so the caller knows which row the result belongs to; -1 when the
     * caller gave no position.
     */
    public int position = -1;
 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the content view to the discount_markup layout
        int layoutId = R.layout.activity_discount_markup;
        setContentView(layoutId);
        
        // Retrieve the ActionBar and set the title
        ActionBar actionBar = getSupportActionBar();
        Resources resources = getResources();
        String title = resources.getString(R.string.discount_markup);
        actionBar.setTitle(title);
        
        // Retrieve the intent and extract any passed data
        Intent intent = getIntent();
        if (intent != null) {
            // Retrieve the initial discount style, defaulting to DISCOUNT if not provided
            discountStyle = intent.getIntExtra("discount_style", DISCOUNT);
            
            // Retrieve the initial currency style, defaulting to CURRENCY if not provided
            currencyStyle = intent.getIntExtra("currency_style", CURRENCY);
            
            // Retrieve the initial discount value, defaulting to 0.0 if not provided
            boolean hasDiscountValue = intent.hasExtra("discount_value");
            if (hasDiscountValue) {
                discountValue = intent.getDoubleExtra("discount_value", 0.0);
            }
            
            // Retrieve the position of the item in the list, defaulting to -1 if not provided
            boolean hasPosition = intent.hasExtra("position");
            if (hasPosition) {
                position = intent.getIntExtra("position", -1);
            }
        }
        
        // Find and assign the UI elements
        discountButton = (TextView) findViewById(R.id.discount_bt);
        markupButton = (TextView) findViewById(R.id.markup_bt);
        amountEdit = (AmountEditText) findViewById(R.id.amount_et);
        amountTypePercent = (TextView) findViewById(R.id.amount_type_1);
        amountTypeCurrency = (TextView) findViewById(R.id.amount_type_2);
        
        // Set initial styles for the buttons and amount types
        refreshStyleButtons();
        // The currency label is set before the amount views are styled.
        amountTypeCurrency.setText(MyApplication.currencySymbol);
        refreshAmountViews();
        
        // If a discount value is greater than 0, set it in the amount field with the appropriate currency symbol
        if (discountValue > 0) {
            if (currencyStyle == PERCENTAGE) {
                // Set the amount field with the percentage symbol
                amountEdit.setText(discountValue + "%");
                amountEdit.setHint("0.0%");
            } else {
                // Set the amount field with the currency symbol
                String currencySymbol = MyApplication.currencySymbol;
                amountEdit.setText(currencySymbol + discountValue);
                amountEdit.setHint(currencySymbol + "0.0");
            }
        }
        
        // Set click listeners for the discount button, markup button, percentage type, and currency type
        discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the discount style to DISCOUNT and refresh the buttons
                discountStyle = DISCOUNT;
                refreshStyleButtons();
            }
        });
 
        markupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the discount style to MARKUP and refresh the buttons
                discountStyle = MARKUP;
                refreshStyleButtons();
            }
        });
 
        amountTypePercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the currency style to PERCENTAGE and refresh the amount views
                currencyStyle = PERCENTAGE;
                // The hint is set before the refresh. The refresh keeps the typed number and only
                // swaps the symbol, so "$12.5" becomes "12.5%" with no conversion.
                amountEdit.setHint("0.0%");
                refreshAmountViews();
            }
        });
 
        amountTypeCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the currency style to CURRENCY and refresh the amount views
                currencyStyle = CURRENCY;
                amountEdit.setHint(MyApplication.currencySymbol + "0.0");
                refreshAmountViews();
            }
        });
    }
 
    /**
     * Method to refresh the styles of the discount and markup buttons.
     */
    public final void refreshStyleButtons() {
        // Only the selected button gets the rounded white background and the theme colour; the
        // other loses its background.
        if (discountStyle == DISCOUNT) {
            // Set the discount button to the selected state and markup button to the unselected state
            Resources resources = getResources();
            int selectedBackground = R.drawable.white_round_item;
            Drawable selectedDrawable = resources.getDrawable(selectedBackground);
            discountButton.setBackground(selectedDrawable);
            markupButton.setBackgroundDrawable(null);
            
            // Set the text color for the selected and unselected states
            int selectedTextColor = R.color.theme_blue;
            int unselectedTextColor = R.color.text_light_gray;
            discountButton.setTextColor(resources.getColor(selectedTextColor));
            markupButton.setTextColor(resources.getColor(unselectedTextColor));
        } else {
            // Set the markup button to the selected state and discount button to the unselected state
            Resources resources = getResources();
            int selectedBackground = R.drawable.white_round_item;
            Drawable selectedDrawable = resources.getDrawable(selectedBackground);
            markupButton.setBackground(selectedDrawable);
            discountButton.setBackgroundDrawable(null);
            
            // Set the text color for the selected and unselected states
            int selectedTextColor = R.color.theme_blue;
            int unselectedTextColor = R.color.text_light_gray;
            discountButton.setTextColor(resources.getColor(unselectedTextColor));
            markupButton.setTextColor(resources.getColor(selectedTextColor));
        }
    }
 
    /**
     * Method to refresh the amount views based on the selected currency style.
     */
    public final void refreshAmountViews() {
        // Takes the first run of digits, with at most one dot, after turning commas into dots. For
        // example, "€12,50" reads as 12.5. Text with no digits leaves discountValue as it was.
        if (amountEdit.getText() != null) {
            try {
                // Parse the discount value from the amount field
                Pattern pattern = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
                String amountText = amountEdit.getText().toString();
                String cleanedText = amountText.replace(",", ".");
                Matcher matcher = pattern.matcher(cleanedText);
                boolean found = matcher.find();
                if (found) {
                    // The match always starts with a digit; "12." parses as 12.0.
                    discountValue = Double.parseDouble(matcher.group());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        
        if (currencyStyle == PERCENTAGE) {
            // Set the percentage type button to the selected state and currency type button to the unselected state
            Resources resources = getResources();
            int selectedBackground = R.drawable.white_round_item;
            Drawable selectedDrawable = resources.getDrawable(selectedBackground);
            amountTypePercent.setBackground(selectedDrawable);
            amountTypeCurrency.setBackgroundDrawable(null);
            
            // Set the amount field with the percentage symbol if the discount value is greater than 0
            if (discountValue > 0) {
                amountEdit.setText(discountValue + "%");
            } else {
                amountEdit.setText("");
            }
            
            // Set the text color for the selected and unselected states
            int unselectedTextColor = R.color.text_light_gray;
            int selectedTextColor = R.color.theme_blue;
            amountTypeCurrency.setTextColor(resources.getColor(unselectedTextColor));
            amountTypePercent.setTextColor(resources.getColor(selectedTextColor));
        } else {
            // Set the currency type button to the selected state and percentage type button to the unselected state
            Resources resources = getResources();
            int selectedBackground = R.drawable.white_round_item;
            Drawable selectedDrawable = resources.getDrawable(selectedBackground);
            amountTypeCurrency.setBackground(selectedDrawable);
            amountTypePercent.setBackgroundDrawable(null);
            
            // Set the amount field with the currency symbol if the discount value is greater than 0
            if (discountValue > 0) {
                String currencySymbol = MyApplication.currencySymbol;
                amountEdit.setText(currencySymbol + discountValue);
            } else {
                amountEdit.setText("");
            }
            
            // Set the text color for the selected and unselected states
            int unselectedTextColor = R.color.text_light_gray;
            int selectedTextColor = R.color.theme_blue;
            amountTypePercent.setTextColor(resources.getColor(unselectedTextColor));
            amountTypeCurrency.setTextColor(resources.getColor(selectedTextColor));
        }
    }
 
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_save_text layout
        int menuId = R.menu.menu_save_text;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.save) {
                // The field is parsed again because the user may have typed since the last
                // refresh; the typed text decides the saved value.
                if (amountEdit.getText() != null) {
                    try {
                        // Parse the discount value from the amount field
                        Pattern pattern = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
                        String amountText = amountEdit.getText().toString();
                        String cleanedText = amountText.replace(",", ".");
                        Matcher matcher = pattern.matcher(cleanedText);
                        boolean found = matcher.find();
                        if (found) {
                            discountValue = Double.parseDouble(matcher.group());
                        } else {
                            discountValue = 0;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                
                // Create an intent to return the result data
                Intent resultIntent = new Intent();
                // The keys match the extras read in onCreate, so the caller can pass the result
                // back in unchanged; they are nested under "data".
                Bundle bundle = new Bundle();
                bundle.putInt("discount_style", discountStyle);
                bundle.putInt("currency_style", currencyStyle);
                bundle.putDouble("discount_value", discountValue);
                bundle.putInt("position", position);
                resultIntent.putExtra("data", bundle);
                
                // Set the result and finish the activity
                int resultCode = -1;
                setResult(resultCode, resultIntent);
                finish();
            }
        } else {
            // Home sets no result, so the caller gets RESULT_CANCELED and the entry is discarded.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
 
}
