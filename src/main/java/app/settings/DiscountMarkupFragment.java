/*
 * Editor for the user's discount-or-markup setting, which is kept as JSON in InvoiceDao.
 * onCreateView parses the stored JSON through SyncHelper, copies it into five fields, and draws
 * the switch, scope checks, type and mode buttons and value box to match. Clicks change those
 * fields and the highlighted controls, but nothing is saved until onDestroy. onDestroy reparses
 * the value box, writes the JSON locally with a device timestamp and queues a cloud upload on a
 * single-thread executor before shutting the executor down.
 */
package app.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.invoice.SyncHelper;
import app.list.NoClickFragment;
import app.outline.StringAndPrefsUtils;
import model.DiscountInfo;

public final class DiscountMarkupFragment extends NoClickFragment implements View.OnClickListener {
    public Context context;
    //Data values
    public boolean applyEnabled;
    /**
     * -1 means no scope is chosen: no switch case in onCreateView matches it, so no check icon is
     * shown. onClick sets 0 for items, 1 for subtotal and 2 for both.
     */
    public int itemScope = -1;
    /**
     * 0 is discount and 1 is markup; onCreateView draws any nonzero value as markup.
     */
    public int adjustmentType = 0;
    /**
     * 0 shows the value as a percent and 1 as an amount in MyApplication.currencySymbol; any
     * nonzero value is drawn as an amount.
     */
    public int valueMode = 0;
    /**
     * The discount or markup figure, stored without its % or currency sign.
     */
    public double taxValue;
    //Global layout
    public Switch applySwitch;
    public RelativeLayout itemsLayout;
    public RelativeLayout subtotalLayout;
    public RelativeLayout bothLayout;
    public ImageView itemsCheck;
    public ImageView subtotalCheck;
    public ImageView bothCheck;
    public TextView itemTitle;
    public TextView subtotalTitle;
    public TextView bothTitle;
    public LinearLayout choseItemsLayout;
    //Discount/markup choose
    public TextView discountButton;
    public TextView markupButton;
    //Value
    public TextView percentButton;
    public TextView amountButton;
    /**
     * Free-text box. Its number is pulled out with a regex whenever the mode changes and again in
     * onDestroy.
     */
    public AmountEditText taxValueEdit;
    public InvoiceDao settings;
    /**
     * Runs the cloud upload off the UI thread; it is created in onCreate and shut down in
     * onDestroy.
     */
    public ExecutorService executor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.activity_setup_discount_markup, container, false);
        // Loads the font file from assets for the screen title each time the view is created.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setTypeface(typeface);

        applySwitch = view.findViewById(R.id.apply_sw);
        itemsLayout = view.findViewById(R.id.item_items);
        subtotalLayout = view.findViewById(R.id.item_subtotal);
        bothLayout = view.findViewById(R.id.item_both);

        itemsCheck = view.findViewById(R.id.chose_item_iv);
        subtotalCheck = view.findViewById(R.id.chose_subtotal_iv);
        bothCheck = view.findViewById(R.id.chose_both_iv);

        itemTitle = view.findViewById(R.id.item_title_tv);
        subtotalTitle = view.findViewById(R.id.subtotal_title_tv);
        bothTitle = view.findViewById(R.id.both_title_tv);
        choseItemsLayout = view.findViewById(R.id.chose_items_ll);

        discountButton = view.findViewById(R.id.discount_bt);
        markupButton = view.findViewById(R.id.markup_bt);
        percentButton = view.findViewById(R.id.percent_bt);
        amountButton = view.findViewById(R.id.amount_bt);
        taxValueEdit = view.findViewById(R.id.tax_value_et);

        // The amount button shows the current currency symbol instead of fixed text.
        amountButton.setText(MyApplication.currencySymbol);
        // Registered before setChecked below, so restoring a stored state also runs this listener
        // and shows or hides the scope list to match. setChecked only notifies when the state
        // actually changes.
        applySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //apply to
                    choseItemsLayout.setVisibility(View.VISIBLE);


                } else {
                    choseItemsLayout.setVisibility(View.GONE);
                }
                // Keeps applyEnabled in step with the switch, so onDestroy saves what the user
                // sees.
                applyEnabled = isChecked;
            }
        });

        //get data
        String data = settings.getDiscountInfo(MyApplication.userId);
        // If parsing gives null, the field defaults above stay: not applied, no scope, discount,
        // percent and zero.
        DiscountInfo info = SyncHelper.discountFromJson(data);
        Log.e("getData", data + " ");
        if (info != null) {
            applyEnabled = info.apply;
            itemScope = info.applyStyle;
            adjustmentType = info.style;
            valueMode = info.amountStyle;
            taxValue = info.value;
        }

        applySwitch.setChecked(applyEnabled);

        // Shows only the check icon of the restored scope; -1 or any other value leaves all three
        // icons as the layout defines them.
        switch (itemScope) {
            case 0:
                itemsCheck.setVisibility(View.VISIBLE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.GONE);
                break;
            case 1:
                itemsCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.VISIBLE);
                bothCheck.setVisibility(View.GONE);
                break;
            case 2:
                itemsCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.VISIBLE);
                break;
        }
        // Highlights the restored type: the selected button gets a white rounded background and
        // theme blue text, and the other gets no background and light gray text.
        if (adjustmentType == 0) {
            discountButton.setBackground(context.getDrawable(R.drawable.white_round_item));
            markupButton.setBackground(null);
            StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, discountButton);
            StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, markupButton);
        } else {
            discountButton.setBackground(null);
            markupButton.setBackground(context.getDrawable(R.drawable.white_round_item));
            StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, markupButton);
            StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, discountButton);
        }
        if (valueMode == 0) {
            percentButton.setBackground(context.getDrawable(R.drawable.white_round_item));
            amountButton.setBackground(null);
            StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, percentButton);
            StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, amountButton);
        } else {
            percentButton.setBackground(null);
            amountButton.setBackground(context.getDrawable(R.drawable.white_round_item));
            StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, amountButton);
            StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, percentButton);
        }
        // A positive value is shown with its unit, for example 5.0 in percent mode becomes "5.0%".
        // Zero or less clears the text and shows a unit hint instead.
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
        // onClick dispatches on the view id, so all seven views share one handler.
        itemsLayout.setOnClickListener(this);
        subtotalLayout.setOnClickListener(this);
        bothLayout.setOnClickListener(this);
        discountButton.setOnClickListener(this);
        markupButton.setOnClickListener(this);
        percentButton.setOnClickListener(this);
        amountButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Each case updates both the highlighted controls and the matching field, so the field
        // mirrors what is highlighted when onDestroy saves it.
        switch (v.getId()) {
            case R.id.item_items:
                //set itemScope
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_color, itemTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, subtotalTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, bothTitle);
                itemsCheck.setVisibility(View.VISIBLE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.GONE);
                itemScope = 0;
                break;
            case R.id.item_subtotal:
                //set itemScope
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, itemTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_color, subtotalTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, bothTitle);
                itemsCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.VISIBLE);
                bothCheck.setVisibility(View.GONE);
                itemScope = 1;
                break;
            case R.id.item_both:
                //set itemScope
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, itemTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.title_gray, subtotalTitle);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_color, bothTitle);
                itemsCheck.setVisibility(View.GONE);
                subtotalCheck.setVisibility(View.GONE);
                bothCheck.setVisibility(View.VISIBLE);
                itemScope = 2;
                break;
            case R.id.discount_bt:
                //add check to discount
                discountButton.setBackground(context.getDrawable(R.drawable.white_round_item));
                markupButton.setBackground(null);
                StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, discountButton);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, markupButton);
                adjustmentType = 0;
                break;
            case R.id.markup_bt:
                //add check to markup
                discountButton.setBackground(null);
                markupButton.setBackground(context.getDrawable(R.drawable.white_round_item));
                StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, markupButton);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, discountButton);
                adjustmentType = 1;
                break;
            case R.id.percent_bt:
                //add check to percent
                percentButton.setBackground(context.getDrawable(R.drawable.white_round_item));
                amountButton.setBackground(null);
                StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, percentButton);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, amountButton);
                valueMode = 0;
                // The typed number is recovered from the box before relabeling, since the text may
                // still carry the old unit. Commas become dots, and the first run of digits with
                // at most one dot is taken. For example, "$12,50" becomes "$12.50", matches
                // "12.50" and gives 12.5, which then shows as "12.5%". If no digits are found,
                // taxValue keeps its previous value.
                if (taxValueEdit.getText() != null) {
                    try {
                        String input = taxValueEdit.getText().toString().replace(",", ".");
                        final String NUMBER_PATTERN = "[0-9]+\\.{0,1}[0-9]*";
                        Matcher matcher = Pattern.compile(NUMBER_PATTERN).matcher(input);
                        if (matcher.find()) {
                            taxValue = Double.parseDouble(matcher.group());
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Switching modes changes only the unit and keeps the number, so an amount of 12.5
                // becomes 12.5 percent.
                if (taxValue > 0) {
                    taxValueEdit.setText(taxValue + "%");
                } else {
                    taxValueEdit.setHint("0.0%");
                    taxValueEdit.setText("");
                }
                break;
            case R.id.amount_bt:
                //add check to amount
                percentButton.setBackground(null);
                amountButton.setBackground(context.getDrawable(R.drawable.white_round_item));
                StringAndPrefsUtils.setTextColorRes(this, R.color.theme_blue, amountButton);
                StringAndPrefsUtils.setTextColorRes(this, R.color.text_light_gray, percentButton);
                valueMode = 1;
                // Uses the same extraction as the percent case: "7%" gives 7.0, which is shown as
                // the currency symbol followed by "7.0".
                if (taxValueEdit.getText() != null) {
                    try {
                        String input = taxValueEdit.getText().toString().replace(",", ".");
                        final String NUMBER_PATTERN = "[0-9]+\\.{0,1}[0-9]*";
                        Matcher matcher = Pattern.compile(NUMBER_PATTERN).matcher(input);
                        if (matcher.find()) {
                            taxValue = Double.parseDouble(matcher.group());
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (taxValue > 0) {
                    taxValueEdit.setText(MyApplication.currencySymbol + taxValue);
                } else {
                    taxValueEdit.setHint(MyApplication.currencySymbol + "0.0");
                    taxValueEdit.setText("");
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The box is read here, not on each keystroke, so this is the only point where a typed
        // value that no mode switch has converted reaches taxValue. The same comma-to-dot and
        // regex rule applies, and text with no digits leaves the last value.
        if (taxValueEdit.getText() != null) {
            Log.e("tax calue", taxValueEdit.getText() + " ");
            try {
                String input = taxValueEdit.getText().toString().replace(",", ".");
                final String NUMBER_PATTERN = "[0-9]+\\.{0,1}[0-9]*";
                Matcher matcher = Pattern.compile(NUMBER_PATTERN).matcher(input);
                if (matcher.find()) {
                    String number = matcher.group();
                    Log.e("tax calue", number + " ");
                    taxValue = Double.parseDouble(number);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        //saving new data
        String data = SyncHelper.discountToJson(applyEnabled, itemScope, adjustmentType, valueMode, taxValue);
        long modified = System.currentTimeMillis();
        settings.saveDiscountInfo(MyApplication.userId, data, modified);
        //update cloud
        executor.execute(new SaveDiscountTask(data));
        // Shutdown comes after execute: the queued upload still runs after the fragment is gone,
        // while a task submitted after shutdown would be rejected.
        executor.shutdown();
    }
}
