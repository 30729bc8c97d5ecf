/*
 * Edits the user's discount or markup setting: whether it applies, its target (items, subtotal or
 * both), discount versus markup, percent versus amount, and the value. onCreate loads the setting
 * as a JSON string through InvoiceDao and SyncHelper.discountFromJson, copies it into the fields,
 * and mirrors the fields in the views. Each tap in onClick updates one field along with its
 * highlight. The save menu item parses the value box, writes the fields back as JSON with the
 * current time, and queues a TimestampUpdater on a single-thread executor.
 */
package com.elnovel.invoice.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import app.invoice.SyncHelper;
import app.settings.listeners.TextHelper;
import app.settings.listeners.TimestampUpdater;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import model.DiscountInfo;

import base.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetDiscountMarkupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * applyDiscount is kept in step with the switch by its listener.
     */
    public boolean applyDiscount;
    /**
     * applyTo stays -1 until a stored setting or a tap chooses a target.
     */
    public int applyTo = -1;           //0: items // 1: Subtotal // 2: Both
    public int discountMode = 0;      //0: Discount // 1: Markup
    public int valueMode = 0;         //0: Percent // 1: Amount
    /**
     * Holds the discount or markup value itself, read as a percent or an amount according to
     * valueMode.
     */
    public double taxValue;
    public Switch applySwitch;
    public ImageView itemCheck, subtotalCheck, bothCheck;
    public TextView itemTitleView, subtotalTitleView, bothTitleView, discountButton, markupButton, percentButton, amountButton;
    public AmountEditText taxValueEdit;
    public LinearLayout itemsLayout;
    public InvoiceDao dataHelper;
    /**
     * Single thread, so TimestampUpdater tasks run one at a time in save order.
     */
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_discount_markup);
        getSupportActionBar().setTitle(R.string.discount_markup);
        dataHelper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();

        applySwitch = findViewById(R.id.apply_sw);
        itemCheck = findViewById(R.id.chose_item_iv);
        subtotalCheck = findViewById(R.id.chose_subtotal_iv);
        bothCheck = findViewById(R.id.chose_both_iv);
        itemTitleView = findViewById(R.id.item_title_tv);
        subtotalTitleView = findViewById(R.id.subtotal_title_tv);
        bothTitleView = findViewById(R.id.both_title_tv);
        itemsLayout = findViewById(R.id.chose_items_ll);
        discountButton = findViewById(R.id.discount_bt);
        markupButton = findViewById(R.id.markup_bt);
        percentButton = findViewById(R.id.percent_bt);
        amountButton = findViewById(R.id.amount_bt);
        taxValueEdit = findViewById(R.id.tax_value_et);
        amountButton.setText(MyApplication.currencySymbol);

        // Registered before setChecked below, so restoring a stored true state also shows the
        // target rows. setChecked notifies only when the checked state changes, so a stored false
        // leaves itemsLayout as the layout declares it.
        applySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    itemsLayout.setVisibility(View.VISIBLE);
                } else {
                    itemsLayout.setVisibility(View.GONE);
                }
                applyDiscount = isChecked;
            }
        });

        String message = dataHelper.getDiscountInfo(MyApplication.userId);
        // If discountFromJson returns null the field defaults stay: not applied, no target,
        // discount, percent, value 0.
        DiscountInfo disCount = SyncHelper.discountFromJson(message);
        Log.e("getData", message + " ");
        if (disCount != null) {
            applyDiscount = disCount.apply;
            applyTo = disCount.applyStyle;
            discountMode = disCount.style;
            valueMode = disCount.amountStyle;
            taxValue = disCount.value;
        }

        applySwitch.setChecked(applyDiscount);
        // Only the check marks are set here; title colors change only in onClick. A value outside
        // 0 to 2, such as the default -1, touches no check mark.
        switch (applyTo) {
            case 0:
                itemCheck.setVisibility(View.VISIBLE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.GONE);
                break;
            case 1:
                itemCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.VISIBLE);
                bothCheck.setVisibility(View.GONE);
                break;
            case 2:
                itemCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.VISIBLE);
                break;
        }
        if (discountMode == 0) {
            discountButton.setBackground(getDrawable(R.drawable.white_round_item));
            markupButton.setBackground(null);
            TextHelper.setTextColorFromResource(this, R.color.theme_blue, discountButton);
            TextHelper.setTextColorFromResource(this, R.color.text_light_gray, markupButton);
        } else {
            discountButton.setBackground(null);
            markupButton.setBackground(getDrawable(R.drawable.white_round_item));
            TextHelper.setTextColorFromResource(this, R.color.theme_blue, markupButton);
            TextHelper.setTextColorFromResource(this, R.color.text_light_gray, discountButton);
        }

        if (valueMode == 0) {
            percentButton.setBackground(getDrawable(R.drawable.white_round_item));
            amountButton.setBackground(null);
            TextHelper.setTextColorFromResource(this, R.color.theme_blue, percentButton);
            TextHelper.setTextColorFromResource(this, R.color.text_light_gray, amountButton);
        } else {
            percentButton.setBackground(null);
            amountButton.setBackground(getDrawable(R.drawable.white_round_item));
            TextHelper.setTextColorFromResource(this, R.color.theme_blue, amountButton);
            TextHelper.setTextColorFromResource(this, R.color.text_light_gray, percentButton);
        }

        // Example: value 12.5 shows as "12.5%" in percent mode and as the currency symbol followed
        // by "12.5" in amount mode. Zero or below shows an empty box with a zero hint in that
        // mode's format.
        if (valueMode == 0) {
            if (taxValue > 0) {
                taxValueEdit.setText(taxValue + "%");
            } else {
                taxValueEdit.setHint("0.0%");
                taxValueEdit.setText("");
            }
        } else {
            if (taxValue > 0) {
                taxValueEdit.setText(MyApplication.currencySymbol + taxValue);
            } else {
                taxValueEdit.setHint(MyApplication.currencySymbol + "0.0");
                taxValueEdit.setText("");
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            // Takes the first run of digits with at most one dot, after commas become dots:
            // "12,5%" gives 12.5 and "$7" gives 7. A minus sign is not part of the match, so "-3"
            // gives 3. Text without digits leaves taxValue unchanged.
            if (taxValueEdit.getText() != null) {
                Log.e("tax calue", taxValueEdit.getText() + " ");
                try {
                    String realValue = taxValueEdit.getText().toString();
                    String regEx = "[0-9]+\\.{0,1}[0-9]*";
                    Pattern pattern = Pattern.compile(regEx);
                    Matcher matcher = pattern.matcher(realValue.replace(",", "."));
                    if (matcher.find()) {
                        realValue = matcher.group();
                        Log.e("tax calue", realValue + " ");
                        taxValue = Double.parseDouble(realValue);
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Serialized from the fields, so choices tapped since onCreate are saved even when the
            // box held nothing parsable.
            String aMessage = SyncHelper.discountToJson(this.applyDiscount, this.applyTo, this.discountMode, this.valueMode, this.taxValue);
            // The save time is stored with the record as its modification time.
            long aModified = System.currentTimeMillis();
            dataHelper.saveDiscountInfo(MyApplication.userId, aMessage, aModified);
            // Runs on the executor thread with the same JSON that was just saved.
            this.executor.execute(new TimestampUpdater(aMessage));
        }
        // Every menu item finishes the screen, but only the save item stores anything, so the home
        // arrow discards changes.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        double aValue;
        switch (id) {
            // Each target row sets applyTo, moves the check mark to itself, and gives its own
            // title the text_color while the other two get title_gray.
            case R.id.item_items:
                TextHelper.setTextColorFromResource(this, R.color.text_color, itemTitleView);
                TextHelper.setTextColorFromResource(this, R.color.title_gray, subtotalTitleView);
                TextHelper.setTextColorFromResource(this, R.color.title_gray, bothTitleView);
                itemCheck.setVisibility(View.VISIBLE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.GONE);
                applyTo = 0;
                break;
            case R.id.item_subtotal:
                TextHelper.setTextColorFromResource(this, R.color.title_gray, itemTitleView);
                TextHelper.setTextColorFromResource(this, R.color.text_color, subtotalTitleView);
                TextHelper.setTextColorFromResource(this, R.color.title_gray, bothTitleView);
                itemCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.VISIBLE);
                bothCheck.setVisibility(View.GONE);
                applyTo = 1;
                break;
            case R.id.item_both:
                TextHelper.setTextColorFromResource(this, R.color.title_gray, itemTitleView);
                TextHelper.setTextColorFromResource(this, R.color.title_gray, subtotalTitleView);
                TextHelper.setTextColorFromResource(this, R.color.text_color, bothTitleView);
                itemCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.VISIBLE);
                applyTo = 2;
                break;
            // Discount and markup only swap highlights and discountMode; the value box is left
            // untouched.
            case R.id.discount_bt:
                discountButton.setBackground(getDrawable(R.drawable.white_round_item));
                markupButton.setBackground(null);
                TextHelper.setTextColorFromResource(this, R.color.theme_blue, discountButton);
                TextHelper.setTextColorFromResource(this, R.color.text_light_gray, markupButton);
                discountMode = 0;
                break;
            case R.id.markup_bt:
                discountButton.setBackground(null);
                markupButton.setBackground(getDrawable(R.drawable.white_round_item));
                TextHelper.setTextColorFromResource(this, R.color.theme_blue, markupButton);
                TextHelper.setTextColorFromResource(this, R.color.text_light_gray, discountButton);
                discountMode = 1;
                break;
            case R.id.percent_bt:
                percentButton.setBackground(getDrawable(R.drawable.white_round_item));
                amountButton.setBackground(null);
                TextHelper.setTextColorFromResource(this, R.color.theme_blue, percentButton);
                TextHelper.setTextColorFromResource(this, R.color.text_light_gray, amountButton);
                valueMode = 0;
                // The box is re-parsed before reformatting, so a value typed in amount mode
                // carries over: "$20" becomes 20.0 and is shown as "20.0%".
                if (taxValueEdit.getText() != null) {
                    try {
                        String realValue = taxValueEdit.getText().toString();
                        String regEx = "[0-9]+\\.{0,1}[0-9]*";
                        Pattern pattern = Pattern.compile(regEx);
                        Matcher matcher = pattern.matcher(realValue.replace(",", "."));
                        if (matcher.find()) {
                            realValue = matcher.group();
                            aValue = Double.parseDouble(realValue);
                            taxValue = aValue;
                        }
                    } catch (NumberFormatException ignored) {
                        ignored.printStackTrace();
                    }
                }
                if (taxValue > 0) {
                    taxValueEdit.setText(taxValue + "%");
                } else {
                    taxValueEdit.setHint("0.0%");
                    taxValueEdit.setText("");
                }
                break;
            case R.id.amount_bt:
                percentButton.setBackground(null);
                amountButton.setBackground(getDrawable(R.drawable.white_round_item));
                TextHelper.setTextColorFromResource(this, R.color.theme_blue, amountButton);
                TextHelper.setTextColorFromResource(this, R.color.text_light_gray, percentButton);
                // Mirror of the percent case: "15%" parses to 15.0 and is shown as the currency
                // symbol followed by "15.0".
                valueMode = 1;
                if (taxValueEdit.getText() != null) {
                    try {
                        String realValue = taxValueEdit.getText().toString();
                        String regEx = "[0-9]+\\.{0,1}[0-9]*";
                        Pattern pattern = Pattern.compile(regEx);
                        Matcher matcher = pattern.matcher(realValue.replace(",", "."));
                        if (matcher.find()) {
                            realValue = matcher.group();
                            aValue = Double.parseDouble(realValue);
                            taxValue = aValue;
                        }
                    } catch (NumberFormatException ignored) {
                        ignored.printStackTrace();
                    }
                }
                if (taxValue > 0) {
                    taxValueEdit.setText(MyApplication.currencySymbol + taxValue);
                } else {
                    taxValueEdit.setHint(MyApplication.currencySymbol + "0.0");
                    taxValueEdit.setText("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Queued work, such as a pending timestamp update, still runs before the thread ends.
        executor.shutdown();
        super.onDestroy();
    }

}
