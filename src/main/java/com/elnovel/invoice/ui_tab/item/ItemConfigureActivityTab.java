/*
 * Lets the user edit one line item of an invoice and returns it to the invoice editor. The item
 * may be a plain product, an expense, or a logged time entry. onCreate works out the mode from the
 * launching Intent: a new item, an item passed in whole under "data", or an existing item loaded
 * by id. It then fills the fields from the extras or a database cursor and shows or hides the tax
 * and discount rows. onClick opens pickers for unit type, discount and tax, and onActivityResult
 * copies their answers into the shared fields. onOptionsItemSelected parses the edited text,
 * computes the line total and sends everything to the invoice screen.
 */
package com.elnovel.invoice.ui_tab.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;
import app.invoice.SyncHelper;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.UnitTypeActivityTab;
import com.elnovel.invoice.ui_tab.invoice.VATActivityTab;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import model.DiscountInfo;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the whole item as plain fields so that onCreate, the picker results and the save handler
 * all read and write the same state; the save bundle is built from these fields, not from the
 * views.
 */
public class ItemConfigureActivityTab extends PasswordLockActivity implements View.OnClickListener {
    /**
     * Created in onCreate before any query, so every database call below runs after setup.
     */
    public InvoiceDao dataHelper;
    /**
     * 1 = new item, 2 = item passed in whole under the "data" extra, 3 = existing item opened by
     * id with isNew false; it picks which fields are loaded, whether delete is shown and which
     * flags the save bundle carries.
     */
    public int editMode;

    public TextView nameView;
    public EditText nameEdit;
    public RelativeLayout unitTypeLayout;
    public TextView unitTypeView;
    public RelativeLayout priceOffLayout;
    public TextView priceOffTitleView;
    public TextView priceOffView;
    public RelativeLayout vatLayout;
    public TextView vatView;
    public TextView taxTitleView;
    public EditText descriptionEdit;
    public TextView textCountView;
    public RelativeLayout deleteLayout;
    /**
     * Price and quantity fields; their text is parsed back into unitPrice and quantity only when
     * the user saves.
     */
    public AmountEditText priceEdit;
    public AmountEditText quantityEdit;

    public String dataId;
    /**
     * 0 = plain item, 1 = expense, 2 = time entry, going by how each branch below treats it; time
     * entries get their quantity from the dates and cannot change their unit.
     */
    public int dataType;
    /**
     * Passed through unchanged in the save bundle so an edited item keeps its creation time.
     */
    public long createdAt = 0L;
    public String itemName;
    public double itemCost;
    public String unitType;
    /**
     * Values -1 and 1 hide the discount row; values 0 and 2 read the "discountInfo" extra and show
     * the row.
     */
    public int allowDiscount = 2;
    public int discountStyle;
    public int currencyStyle;
    public double discountValue;
    /**
     * 0 hides the tax row; 1 reads the "taxInfo" extra for new items.
     */
    public int allowTax = 1;
    public String taxInfo = null;
    public String discountInfo = null;
    public String taxId;
    public String taxName;
    public double taxRate;
    /**
     * -1 means "not given by the caller"; a stored value from the database is used only while it
     * is still negative.
     */
    public int taxInclusive = -1;
    public int starred;
    public String dataDescription;
    public String clientId;
    public long dateStart;
    public long dateEnd;
    public int allDayFlag;
    /**
     * Parsed from priceEdit on save; stays 0 if the field is empty.
     */
    public double unitPrice = 0.0D;
    /**
     * Price a time entry starts with, taken from the "unit_price" extra in mode 3; time entries
     * loaded from the database use it in place of the stored price.
     */
    public double initialUnitPrice = 0.0D;
    public double quantity = 1.0D;
    public String categoryName;
    public String categoryId;
    public int categoryIcon;
    public String expenseAttachment;
    public double expenseAmount;
    public double expenseTax;
    public String dataAttribute0;
    public String dataAttribute1;
    public String dataAttribute2;
    public String dataAttribute3;
    public String dataAttribute4;
    public String linkedEstimate;
    public String fatherId;
    public String itemCode;
    /**
     * Set when the caller passes "issue_invoice"; saving then waits for a result from the invoice
     * screen instead of clearing the back stack.
     */
    public boolean issueInvoice = false;

    /**
     * Receives the answers from the three pickers opened in onClick (861 unit type, 862 discount,
     * 863 tax) and from the invoice screen (880). Cancelled results and null data leave the fields
     * as they were.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 861: //请求的时unit type
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //获取用户选择的unit type
                    unitType = data.getStringExtra("unit_type");
                    unitTypeView.setText(unitType);
                }
                break;
            case 862:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The discount picker returns its values nested in a Bundle under "data";
                    // missing keys fall back to a fixed amount (currency style 1), a discount
                    // (style 0) and a value of 0.
                    Bundle bundle = data.getBundleExtra("data");
                    currencyStyle = bundle.getInt("currency_style", 1);
                    discountStyle = bundle.getInt("discount_style", 0);
                    discountValue = bundle.getDouble("discount_value", 0.0D);
                    // The fields are set first, because updatePriceOff reads discountValue from
                    // the field and not from a parameter.
                    updatePriceOff(discountStyle, currencyStyle);
                }
                break;
            case 863:
                if (resultCode == Activity.RESULT_OK &&
                        null != data) {
                    Bundle bundle = data.getBundleExtra("data");
                    taxName = bundle.getString("tax_name");

                    // The tax picker signals "no tax" by returning the localized no_tax label as
                    // the name, so the match depends on both screens using the same string
                    // resource.
                    if (getResources().getString(R.string.no_tax)
                            .equals(taxName)) {
                        taxName = null;
                        taxId = null;
                        taxRate = 0;
                        taxInclusive = 0;

                        // Clears the rate text and puts back the generic VAT title, so nothing
                        // from a previous tax stays on screen.
                        vatView.setText("");
                        taxTitleView.setText(getResources().getString(R.string.vat));
                    } else {
                        taxId = bundle.getString("tax_id");
                        taxRate = bundle.getDouble("rate", 0.0D);
                        taxInclusive = bundle.getInt("inclusive");
                        // A rate of 7.5 shows as "7.5%"; the double is concatenated as it is,
                        // without formatting.
                        vatView.setText(taxRate + "%");
                        taxTitleView.setText(taxName);
                    }
                }
                break;
            // The invoice screen was started for a result only in issue-invoice mode; on success
            // this screen also reports OK and closes, so control returns to whoever opened it.
            case 880:
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            default:
                break;
        }
    }

    /**
     * Redraws the discount row: style 0 is titled as a discount and any other style as a markup.
     * Currency style 1 shows discountValue as an amount after the currency symbol; any other style
     * shows it as a percent, so 10 gives "10%".
     */
    public final void updatePriceOff(int discount_style, int currency_style) {
        if (discount_style == 0) {
            priceOffTitleView.setText(getResources().getString(R.string.discount));
        } else {
            priceOffTitleView.setText(getResources().getString(R.string.markup));
        }

        if (currency_style == 1) {
            app.invoice.AppUtils.appendFormattedDoubleToView(discountValue, new StringBuilder().append(MyApplication.currencySymbol), priceOffView);
        } else {
            priceOffView.setText(discountValue + "%");
        }
    }

    /**
     * Routes taps on the delete, unit type, discount and tax rows; the listeners are attached at
     * the end of onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_bt://删除
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialog.setMessage(R.string.delete_item_msg);
                // Cancel only dismisses the dialog; nothing is returned to the caller.
                dialog.setNegativeButton(R.string.cancel, null);
                //此时删除
                dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The caller learns of the deletion only through the "delete_item" extra
                        // carrying dataId, together with RESULT_OK.
                        Intent intent = new Intent(); //新建Intent对象
                        intent.putExtra("delete_item", dataId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();//结束当前的activity的生命周期
                    }
                });
                dialog.create().show();
                break;
            case R.id.type_rl://选择type
                // Passes the current unit so the picker can show it; the answer arrives in
                // onActivityResult under 861.
                Intent intent_unit_type = new Intent(this, UnitTypeActivityTab.class);
                intent_unit_type.putExtra("unit_type", unitType);
                startActivityForResult(intent_unit_type, 861);
                break;
            case R.id.price_off_rl://点击选择折扣的界面
                // Sends the current discount settings so the picker opens on them; the edited
                // values come back under 862.
                Intent intent_discount = new Intent(this, DiscountAndMarkupActivityTab.class);
                intent_discount.putExtra("discount_style", discountStyle);
                intent_discount.putExtra("currency_style", currencyStyle);
                intent_discount.putExtra("discount_value", discountValue);
                startActivityForResult(intent_discount, 862);
                break;
            case R.id.vat_rl://选择tax
                boolean taxMode=MyApplication.isTablet;
                Intent intent = new Intent(this, VATActivityTab.class);
                // The tax id is sent only when one is set; name, rate and inclusive flag are
                // always sent, so the picker sees -1 for an inclusive flag that was never set.
                if (!TextUtils.isEmpty(taxId) && taxId.length() > 0) {
                    intent.putExtra("tax_id", taxId);
                }
                intent.putExtra("tax_name", taxName);
                intent.putExtra("tax_rate", taxRate);
                Log.e("item config inc", taxInclusive + " ");
                intent.putExtra("tax_inclusive", taxInclusive);
                // The picked tax comes back under 863 and replaces the name, id, rate and
                // inclusive flag together.
                startActivityForResult(intent, 863);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screen in three steps: read the launch extras to choose editMode, fill the fields
     * from those extras or from the database, then set up the tax, discount and unit rows. Each
     * later step reads fields that an earlier step set.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_item);
        // Called right after the layout is set, so it is sized before any view work.
        setDialogSize();//设置dialog的宽度和高度

        Intent intent = getIntent();
        // With no Intent the method returns before dataHelper and the views are set up, so the
        // click handlers are never attached.
        if (intent == null) {
            return;
        }

        // Defaults 2 and 1 leave both the discount row and the tax row enabled when the caller
        // sends no flags.
        allowDiscount = intent.getIntExtra("allowDiscount", 2);
        allowTax = intent.getIntExtra("allowTax", 1);
        if (allowDiscount == 0 || allowDiscount == 2) {
            discountInfo = intent.getStringExtra("discountInfo");
        }

        //传递tax_inclusive，是因为itementity进行了处理,从转来的界面里再次传入
        taxInclusive = intent.getIntExtra("tax_inclusive", -1);

        // A "data" bundle means the caller already holds the full item, so every field comes from
        // it and the database is not read.
        if (intent.hasExtra("data")) {//是从ItemEntity或ExpenseEntity转过来的,是编辑item
            Bundle bundle = intent.getBundleExtra("data");
            dataId = bundle.getString("data_id");
            dataType = bundle.getInt("data_type");
            expenseAmount = bundle.getDouble("item_e_amount");

            editMode = 2;//编辑模式
            // Only the fields that belong to the item's type are read here; the fields shared by
            // all types are read after the switch.
            switch (dataType) {
                case 0:
                    itemName = bundle.getString("item_name");
                    unitType = bundle.getString("item_unit_type");
                    itemCost = bundle.getDouble("item_cost", 0.0D);
                    break;
                case 2:
                    clientId = bundle.getString("client_id");
                    dateStart = bundle.getLong("data_date0");
                    dateEnd = bundle.getLong("data_date1");
                    allDayFlag = bundle.getInt("item_time_isAllDay");
                    createdAt = bundle.getLong("createAt");
                    // A time entry that is not all-day is measured in hours, otherwise in days.
                    if (allDayFlag == 0) {
                        unitType = getResources().getString(R.string.hour_type);//小时
                    } else {
                        unitType = getResources().getString(R.string.day_type);//天
                    }
                    break;
                case 1:
                    itemName = bundle.getString("item_name");
                    expenseAttachment = bundle.getString("item_e_attachment");
                    categoryName = bundle.getString("category_name");
                    categoryId = bundle.getString("category_id");
                    categoryIcon = bundle.getInt("category_icon");
                    expenseTax = bundle.getDouble("e_tax");
                    dateStart = bundle.getLong("data_date0");
                    break;
            }
            itemCode = bundle.getString("item_code");
            unitPrice = bundle.getDouble("item_unit_price", 0.0D);
            quantity = bundle.getDouble("item_quantity");
            dataDescription = bundle.getString("data_description");
            discountStyle = bundle.getInt("item_discount_style");
            currencyStyle = bundle.getInt("item_discount_currency_style");
            discountValue = bundle.getDouble("item_discount_value");

            // Overrides the tax_inclusive extra read earlier, so in this mode the bundle's value
            // always wins.
            taxId = bundle.getString("tax_id");
            taxName = bundle.getString("tax_name");
            taxRate = bundle.getDouble("tax_rate");
            taxInclusive = bundle.getInt("tax_inclusive");

            dataAttribute0 = bundle.getString("data_attribute0");
            dataAttribute1 = bundle.getString("data_attribute1");
            dataAttribute2 = bundle.getString("data_attribute2");
            dataAttribute3 = bundle.getString("data_attribute3");
            dataAttribute4 = bundle.getString("data_attribute4");
            fatherId = bundle.getString("data_father_id");
            linkedEstimate = bundle.getString("link_estimate");
        } else {

            // Only the presence of the extra counts, not its value.
            if (intent.hasExtra("issue_invoice")) {
                issueInvoice = true;
            }
            // Defaults to a new item, so a caller that omits isNew gets mode 1.
            boolean isNew = intent.getBooleanExtra("isNew", true);//是否是编辑或新建item
            if (!isNew) {
                // Mode 3 reuses an item that already exists; only here may a time entry get a
                // starting price from "unit_price".
                editMode = 3;
                if (intent.hasExtra("unit_price")) {
                    initialUnitPrice = intent.getDoubleExtra("unit_price", 0.0D);
                }
            } else {

                // Default tax settings are read only for new items and only when tax is allowed.
                if (allowTax == 1) {
                    taxInfo = intent.getStringExtra("taxInfo");
                }

                editMode = 1;
            }

            // In modes 1 and 3 the id of the source record comes from "item_id"; a new plain item
            // gets a fresh UUID when it is saved.
            dataId = intent.getStringExtra("item_id");
        }

        dataHelper = new InvoiceDao(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        nameView = findViewById(R.id.name_tv);//最上面的项目名字
        nameEdit = findViewById(R.id.name_et);
        descriptionEdit = findViewById(R.id.description_et);//描述
        priceEdit = findViewById(R.id.price_et);//价格
        quantityEdit = findViewById(R.id.quantity_et);//数量
        unitTypeView = findViewById(R.id.type_tv);
        unitTypeLayout = findViewById(R.id.type_rl);//选择单位的
        priceOffTitleView = findViewById(R.id.price_off_title_tv);
        priceOffView = findViewById(R.id.price_off_tv);
        priceOffLayout = findViewById(R.id.price_off_rl);//选择折扣的
        vatView = findViewById(R.id.vat_tv);
        vatLayout = findViewById(R.id.vat_rl);//选择tax的
        taxTitleView = findViewById(R.id.tax_title);

        textCountView = findViewById(R.id.text_count_tv);
        deleteLayout = findViewById(R.id.delete_bt);//删除

        Log.e("quantity>>>>", quantity + "");

        // Enforces the 1000-character limit on the description and keeps the counter in step with
        // it.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                long textCount = s.length();
                // Under the limit, the counter shows the length, for example 42 becomes "42/1000".
                if (textCount <= 1000) {
                    textCountView.setText(textCount + "/1000");
                } else {
                    // Cutting the text to 1000 characters fires this watcher again with length
                    // 1000, and that second call updates the counter.
                    descriptionEdit.setText(s.toString().substring(0, 1000));
                    // Puts the cursor at the end of the shortened text, which is exactly 1000
                    // long.
                    descriptionEdit.setSelection(1000);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Modes 1 and 3 load the item from the database by id; mode 2 takes the else branch and
        // shows what the bundle supplied.
        if (editMode == 1 || editMode == 3) {
            // With no id nothing is loaded; only the delete row and the later setup still run.
            if (!TextUtils.isEmpty(dataId)) {
                Cursor cursor = dataHelper.queryItem(dataId);
                if (cursor.getCount() > 0) {
                    dataType = app.invoice.AppUtils.getIntColumn(cursor, "data_type");
                    itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                    itemCost = cursor.getDouble(cursor.getColumnIndex("item_cost"));
                    itemCode = cursor.getString(cursor.getColumnIndex("item_code"));
                    clientId = cursor.getString(cursor.getColumnIndex("data_client_id"));
                    dataDescription = cursor.getString(cursor.getColumnIndex("data_description"));
                    unitPrice = cursor.getDouble(cursor.getColumnIndex("item_unit_price"));
                    unitType = cursor.getString(cursor.getColumnIndex("item_unit_type"));
                    quantity = cursor.getDouble(cursor.getColumnIndex("item_quantity"));
                    currencyStyle = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                    discountStyle = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                    discountValue = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));
                    starred = cursor.getInt(cursor.getColumnIndex("data_starred"));

                    taxId = cursor.getString(cursor.getColumnIndex("item_tax_id"));
                    taxRate = cursor.getDouble(cursor.getColumnIndex("item_tax_rate"));
                    taxName = cursor.getString(cursor.getColumnIndex("item_tax_name"));
                    // Read into a local variable, so a value passed by the caller is not
                    // overwritten by the stored one.
                    int _taxInclusive = cursor.getInt(cursor.getColumnIndex("item_tax_inclusive"));
                    createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                    fatherId = cursor.getString(cursor.getColumnIndex("data_father_id"));
                    linkedEstimate = cursor.getString(cursor.getColumnIndex("data_link_estimate"));

                    if (taxInclusive < 0) {
                        taxInclusive = _taxInclusive;
                    }

                    categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
                    expenseTax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
                    expenseAmount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                    expenseAttachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                    dateStart = cursor.getLong(cursor.getColumnIndex("data_date0"));
                    dateEnd = cursor.getLong(cursor.getColumnIndex("data_date1"));
                    allDayFlag = cursor.getInt(cursor.getColumnIndex("item_time_isAllDay"));

                    dataAttribute0 = cursor.getString(cursor.getColumnIndex("data_attribute0"));
                    dataAttribute1 = cursor.getString(cursor.getColumnIndex("data_attribute1"));
                    dataAttribute2 = cursor.getString(cursor.getColumnIndex("data_attribute2"));
                    dataAttribute3 = cursor.getString(cursor.getColumnIndex("data_attribute3"));
                    dataAttribute4 = cursor.getString(cursor.getColumnIndex("data_attribute4"));

                    // Time entries have their quantity computed from the start and end times
                    // instead of using the stored quantity.
                    if (dataType == 2) { //如果是time时的单位
                        if (allDayFlag == 0) {//不是全天，按小时计算数量
                            long offset = dateEnd - dateStart;
                            // Hours are the elapsed milliseconds divided by 3,600,000, rounded
                            // half up to two places: 5,400,000 ms gives 1.5 and 4,500,000 ms gives
                            // 1.25.
                            quantity = new BigDecimal(offset).divide(new BigDecimal(3600 * 1000), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                            unitType = getResources().getString(R.string.cur_hour);
                        } else {//全天，按天计算数量
                            // Both ends are set to midnight so that only the calendar days count,
                            // not the time of day.
                            Calendar calendar0 = Calendar.getInstance();
                            calendar0.setTimeInMillis(dateStart);
                            calendar0.set(Calendar.HOUR_OF_DAY, 0);
                            calendar0.set(Calendar.MINUTE, 0);
                            calendar0.set(Calendar.SECOND, 0);
                            calendar0.set(Calendar.MILLISECOND, 0);

                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.setTimeInMillis(dateEnd);
                            calendar1.set(Calendar.HOUR_OF_DAY, 0);
                            calendar1.set(Calendar.MINUTE, 0);
                            calendar1.set(Calendar.SECOND, 0);
                            calendar1.set(Calendar.MILLISECOND, 0);

                            // Counting starts at 1 and adds a day until the start reaches the
                            // end's date: a start and end on the same date give 1, Monday to
                            // Wednesday gives 3.
                            int count = 1;
                            while (calendar0.getTimeInMillis() < calendar1.getTimeInMillis()) {
                                calendar0.add(Calendar.DAY_OF_MONTH, 1);
                                count++;
                            }
                            quantity = count;
                            unitType = getResources().getString(R.string.cur_day);
                        }

                        // When issuing an invoice, the user's stored tax and discount settings
                        // replace whatever the Intent carried; they are used later only for new
                        // items.
                        if (issueInvoice) {
                            taxInfo = dataHelper.getTaxSettings(MyApplication.userId);
                            discountInfo = dataHelper.getDiscountInfo(MyApplication.userId);
                        }
                    } else if (dataType == 1 && !TextUtils.isEmpty(categoryId)) {
                        // Expense items store only a category id, so the name is looked up for the
                        // description built below.
                        Cursor categoryCursor = dataHelper.queryCategory(categoryId, MyApplication.userId);
                        if (categoryCursor.getCount() > 0) {
                            categoryName = app.outline.StringAndPrefsUtils.firstRowString(categoryCursor, "c_name");
                        }
                        categoryCursor.close();
                    }
                }
                cursor.close();
                // Views are filled after the cursor is closed, from the fields it filled.
                if (dataType == 0) {//一般的时，则显示cursor中获取的
                    nameView.setText(itemName);
                    unitTypeView.setText(unitType);
                    if (!TextUtils.isEmpty(dataDescription)) {
                        descriptionEdit.setText(dataDescription);
                        textCountView.setText(dataDescription.length() + "/1000");
                    }

                    priceEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));

                    // A new plain item always starts at quantity 1, whatever quantity is stored.
                    if (editMode == 1) {
                        quantity = 1;
                    }

                    quantityEdit.setText(quantity + "");
                } else if (dataType == 1) {
                    nameView.setVisibility(View.GONE);
                    nameEdit.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(itemName)) {
                        nameEdit.setText(itemName);
                    }
                    //报销类型的
                    dataDescription = categoryName + "-" + AppUtils.formatMediumDateAlt(dateStart);
                    // The description is always rebuilt as the category name, a dash and the start
                    // date, so any stored description is not shown.
                    unitTypeView.setText(unitType);

                    descriptionEdit.setText(dataDescription);

                    priceEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(expenseAmount));

                    if (editMode == 1) {
                        quantity = 1;
                    }

                    quantityEdit.setText(quantity + "");
                } else if (dataType == 2) {
                    // The stored price is replaced by the starting price from the Intent, which is
                    // 0 in mode 1.
                    unitPrice = initialUnitPrice;

                    // The title of a time entry is its formatted date range, not a name.
                    String dateRange = AppUtils.formatDateRange(dateStart, dateEnd, allDayFlag);
                    nameView.setText(dateRange);

                    unitTypeView.setText(unitType);
                    unitTypeView.setEnabled(false);
                    if (!TextUtils.isEmpty(dataDescription)) {
                        descriptionEdit.setText(dataDescription);
                        textCountView.setText(dataDescription.length() + "/1000");
                    }

                    // The unit label is set again from the all-day flag, matching the hour or day
                    // count computed above.
                    if (allDayFlag == 0) {
                        unitTypeView.setText(getResources().getString(R.string.cur_hour));
                    } else {
                        unitTypeView.setText(getResources().getString(R.string.cur_day));
                    }
                    unitTypeView.setEnabled(false);
                    unitTypeView.setClickable(false);
                    quantityEdit.setText(quantity + "");
                    priceEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
                }
            }

            // Only mode 3 offers delete in this branch; a new item has nothing to delete.
            if (editMode == 3) {
                deleteLayout.setVisibility(View.VISIBLE);
            }
        } else {//编辑模式，显示传入的数据
            // Mode 2 shows the values from the bundle without a lookup, and always offers delete.
            if (dataType == 2) {
                String dateRange = AppUtils.formatDateRange(dateStart, dateEnd, allDayFlag);
                nameView.setText(dateRange);
            } else {
                nameView.setText(itemName);
            }
            unitTypeView.setText(unitType);
            if (!TextUtils.isEmpty(dataDescription)) {
                descriptionEdit.setText(dataDescription);
                textCountView.setText(dataDescription.length() + "/1000");
            }

            priceEdit.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
            quantityEdit.setText(quantity + "");
            deleteLayout.setVisibility(View.VISIBLE);
        }

        // Tax setup: mode 1 looks up the default rate, other modes show the tax already held in
        // the fields.
        if (allowTax == 0) {
            vatLayout.setVisibility(View.GONE);
        } else {
            if (editMode == 1) {
                if (null != taxInfo) {
                    // The local taxId hides the field, so the field is set through this.taxId only
                    // after the tax row is found.
                    String taxId = SyncHelper.taxSettingsFromJson(taxInfo).defaultRate;
                    Cursor cursor = dataHelper.queryTax(taxId);
                    // If the default tax id matches no row, the tax fields stay empty and nothing
                    // is shown.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        taxRate = cursor.getDouble(cursor.getColumnIndex("tax_rate"));
                        taxName = cursor.getString(cursor.getColumnIndex("tax_name"));
                        this.taxId = taxId;
                        if (!TextUtils.isEmpty(taxName)) {
                            taxTitleView.setText(taxName);
                        }
                        vatView.setText(taxRate + "%");
                    }
                    cursor.close();
                }
            } else {

                if (!TextUtils.isEmpty(taxName)) {
                    taxTitleView.setText(taxName);
                }
                vatView.setText(taxRate + "%");
            }
        }

        // Discount setup follows the same split: mode 1 applies the default from discountInfo,
        // other modes redraw the row from the fields.
        if (allowDiscount == -1 || allowDiscount == 1) {
            priceOffLayout.setVisibility(View.GONE);
        } else {
            if (editMode == 1) {
                if (null != discountInfo) {
                    // The stored default discount becomes the starting style, currency style and
                    // value of the new item.
                    DiscountInfo discountInfo0 = SyncHelper.discountFromJson(discountInfo);

                    discountStyle = discountInfo0.style;
                    currencyStyle = discountInfo0.amountStyle;
                    discountValue = discountInfo0.value;

                    updatePriceOff(discountStyle, currencyStyle);
                }
            } else {
                updatePriceOff(discountStyle, currencyStyle);
            }
        }

        // A time entry's unit and quantity follow from its dates, so both controls are locked;
        // other types may change them.
        if (dataType == 2) {
            unitTypeLayout.setEnabled(false);
            quantityEdit.setFocusable(false);
        } else {
            unitTypeLayout.setEnabled(true);
            quantityEdit.setFocusable(true);
        }
        // Listeners are attached last, after all fields are loaded, so no picker can open on state
        // that is not yet set.
        unitTypeLayout.setOnClickListener(this);
        priceOffLayout.setOnClickListener(this);
        vatLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    /**
     * Inflates the menu that holds the save action handled below.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save reads the edited fields back, builds a bundle with every item field and the computed
     * line total, and opens the invoice editor with it. Any other item except Up falls through to
     * the base class.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {//点击保存时
            long millis = System.currentTimeMillis();
            // The unit type is stored first, so it is kept even if a later check stops the save.
            dataHelper.saveUnitType(unitType, MyApplication.userId, millis);

            // An empty price field means a price of 0.
            if (priceEdit.getText() != null && priceEdit.getText().length() > 0) {
                try {
                    // Takes the first run of digits with at most one dot or comma, skipping the
                    // currency symbol. "$12.50" gives 12.5. With no match, or a parse error, the earlier
                    // unitPrice is kept and saving continues.
                    Pattern p = Pattern.compile("[0-9]+[.,]{0,1}[0-9]*");
                    Matcher m = p.matcher(priceEdit.getText().toString());
                    if (m.find()) {
                        String doubleStr = m.group().replace(",", ".");
                        unitPrice = Double.parseDouble(doubleStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.price_number_format_error), Toast.LENGTH_LONG).show();
                }
            } else {
                unitPrice = 0.0D;
            }

            // Empty text gives an empty description, not null.
            if (descriptionEdit.getText() != null) {
                dataDescription = descriptionEdit.getText().toString();
            }

            // A blank or non-numeric quantity stops the save, shows a message and leaves the
            // screen open; a decimal comma is accepted, so "2,5" becomes 2.5.
            if (quantityEdit.getText() != null) {
                String quantityText = quantityEdit.getText().toString();
                try {
                    quantityText = quantityText.replace(",", ".");
                    quantity = Double.parseDouble(quantityText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.quantity_number_format_error), Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            Intent intent = new Intent();

            // Chooses the phone or tablet invoice screen from the global tablet flag.
            boolean taxMode = MyApplication.isTablet;
            if (!taxMode) {
                intent.setClass(this, AddInvoiceActivity.class);
            } else {
                intent.setClass(this, AddInvoiceActivityTab.class);
            }

            // In normal mode the existing invoice screen is brought to the front with the
            // activities above it cleared; when issuing an invoice, the client id is passed on and
            // a result is awaited instead.
            if (!issueInvoice) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent.putExtra("issueInvoice", issueInvoice);
                intent.putExtra("clientID", clientId);
            }

            Bundle bundle = new Bundle();
            // isNew is false only for mode 3, and only then is the creation time sent with it
            // here.
            if (editMode == 3) {//这时dataid是item_id
                bundle.putBoolean("isNew", false);
                bundle.putLong("createAt", createdAt);
            } else {
                bundle.putBoolean("isNew", true);
            }

            if (editMode == 1) {//新建的话
                // A new plain item or expense gets a fresh random id; a time entry keeps the id it
                // was opened with and its creation time.
                if (dataType != 2) {
                    dataId = UUID.randomUUID().toString();
                } else {
                    bundle.putLong("createAt", createdAt);
                }
                // isEdit is false only for mode 1; modes 2 and 3 count as edits.
                bundle.putBoolean("isEdit", false);
            } else {//2,3是编辑
                bundle.putBoolean("isEdit", true);
                if (dataType == 2) {
                    bundle.putLong("createAt", createdAt);
                }
            }

            // Every field is sent whatever the item type, and the receiver uses the keys it needs;
            // the key names must match those read in onCreate's mode 2 branch.
            bundle.putString("data_id", dataId);
            bundle.putInt("data_type", dataType);
            bundle.putString("data_client_id", clientId);
            bundle.putLong("data_date0", dateStart);
            bundle.putLong("data_date1", dateEnd);
            bundle.putString("data_description", dataDescription);
            bundle.putInt("data_starred", starred);
            bundle.putDouble("item_cost", itemCost);
            bundle.putString("item_code", itemCode);
            bundle.putInt("item_discount_style", discountStyle);
            bundle.putInt("item_discount_currency_style", currencyStyle);
            bundle.putDouble("item_discount_value", discountValue);
            bundle.putString("item_name", itemName);
            bundle.putDouble("item_unit_price", unitPrice);
            bundle.putString("item_unit_type", unitType);
            bundle.putDouble("item_quantity", quantity);

            bundle.putString("tax_id", taxId);
            bundle.putString("tax_name", taxName);
            bundle.putDouble("tax_rate", taxRate);
            bundle.putInt("tax_inclusive", taxInclusive);

            bundle.putDouble("item_e_amount", expenseAmount);
            bundle.putString("item_e_attachment", expenseAttachment);
            bundle.putInt("category_icon", categoryIcon);
            bundle.putString("category_id", categoryId);
            bundle.putString("category_name", categoryName);
            bundle.putDouble("e_tax", expenseTax);
            bundle.putInt("item_time_isAllDay", allDayFlag);
            bundle.putString("link_estimate", linkedEstimate);
            bundle.putString("data_father_id", fatherId);
            bundle.putBoolean("isChange", true);//点击item的保存按钮，发生变化

            bundle.putString("data_attribute0", dataAttribute0);
            bundle.putString("data_attribute1", dataAttribute1);
            bundle.putString("data_attribute2", dataAttribute2);
            bundle.putString("data_attribute3", dataAttribute3);
            bundle.putString("data_attribute4", dataAttribute4);

            // The signed price adjustment: negative for a discount (style 0) and positive for a
            // markup. Currency style 0 treats discountValue as a percent of quantity times unit
            // price; any other style uses it as a fixed amount that is not multiplied by quantity.
            BigDecimal itemDiscount = null;
            if (discountStyle == 0) {//折扣
                if (currencyStyle == 0) {
                    // Multiplies minus the quantity, the unit price and the percent, then
                    // divideWithScale combines it with 100 at five decimals, and the result is
                    // rounded half up to two places.
                    BigDecimal tmp = new BigDecimal(-quantity).multiply(new BigDecimal(unitPrice)).multiply(new BigDecimal(discountValue));
                    itemDiscount = CommonUtils.divideWithScale(100, tmp, 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    // A fixed discount of 5 gives an adjustment of -5 for the whole line.
                    itemDiscount = new BigDecimal(-discountValue);
                }
            } else {
                if (currencyStyle == 0) {
                    BigDecimal tmp = new BigDecimal(quantity).multiply(new BigDecimal(unitPrice)).multiply(new BigDecimal(discountValue));
                    itemDiscount = CommonUtils.divideWithScale(100, tmp, 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    itemDiscount = new BigDecimal(discountValue);
                }
            }

            // Passes the quantity, the unit price and the signed adjustment to multiplyAddAndRound
            // with two decimals and half-up rounding; the result is sent as "total_amount".
            double itemAmount = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(quantity), new BigDecimal(unitPrice), itemDiscount, 2, BigDecimal.ROUND_HALF_UP);
            bundle.putDouble("total_amount", itemAmount);

            intent.putExtra("data", bundle);
            if (issueInvoice) {
                // Request 880 is answered in onActivityResult, which closes this screen when the
                // invoice screen returns OK.
                startActivityForResult(intent, 880);
            } else {
                startActivity(intent);
            }
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // After a save the screen stays open unless the invoice screen later returns OK; only Up
        // closes it directly.
        return super.onOptionsItemSelected(item);
    }
}
