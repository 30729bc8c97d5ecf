/*
 * Edits one invoice line item and passes it on to the invoice screen. onCreate chooses a mode from
 * the launching Intent: mode 2 copies the item from a "data" Bundle, while modes 1 (new) and 3
 * (existing) read it from InvoiceDao by item id. onCreate then fills the form and applies tax and
 * discount defaults. Rows for unit type, discount and tax open child activities, and
 * onActivityResult writes their answers back into the shared public fields. Saving parses the
 * price and quantity text, works out the total, packs every field into a Bundle and starts
 * AddInvoiceActivity. Deleting instead returns the item id as this activity's result.
 */
package com.elnovel.invoice.ui.item;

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

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.UnitTypeActivity;
import com.elnovel.invoice.ui.invoice.VATActivity;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import model.DiscountInfo;
import app.util.AppUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemConfigureActivity extends BaseActivity implements View.OnClickListener {
    public TextView nameTv,typeTv,priceOffTitleTv,priceOffTv,textCountTv,vatTv, taxTitle;
    public EditText nameEt,descriptionEt;
    public AmountEditText priceEt,quantityEt;
    public RelativeLayout typeRl,priceOffRl,vatRl,deleteBt;
    /**
     * dataId is the database key used by the query in onCreate; on save it becomes a fresh UUID
     * for new items that are not time items.
     */
    public String dataId, itemComment, itemName,  unitType,dataFatherId, linkEstimate;
    /**
     * pendingUnitPrice is set only in mode 3 from the "unit_price" extra, and only time items
     * (type 2) copy it into unitPrice; quantity starts at 1.
     */
    public double unitPrice = 0,pendingUnitPrice = 0,quantity = 1;
    /**
     * editMode is 1 for a new item loaded by id, 2 when the item arrives in the "data" Bundle, and
     * 3 for an existing item loaded by id, which also shows the delete row.
     */
    public int starred,editMode,itemType;
    /**
     * isAllDay 0 makes a time item count hours; any other value counts whole days.
     */
    public int discountStyle,discountCurrencyStyle,isAllDay;
    public String clientId;
    public app.invoice.InvoiceDao db;
    public double discountValue, itemCost,taxRate,eAmount,eTax;
    public String itemCode;
    /**
     * -1 marks taxInclusive as not yet known, so the stored database value is used only while it
     * is still negative.
     */
    public int taxInclusive = -1,categoryIcon;
    public String taxId,taxName, eAttachment, categoryId, categoryName;
    private static final int ADD_ACTION = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on the same values to
     * route each reply.
     */
    private static final int EDIT_INVOICE = 880,EDIT_UNIT = 861,EDIT_DISCOUNT = 862,EDIT_TAX = 863;
    public String dataAttribute0, dataAttribute1, dataAttribute2, dataAttribute3, dataAttribute4;
    /**
     * The discount row is hidden for allowDiscount -1 or 1, and the tax row is hidden for allowTax
     * 0; the defaults 2 and 1 keep both rows visible.
     */
    public int allowDiscount = 2,allowTax = 1;
    public long dateStart,dateEnd;
    public long createAt = 0;
    /**
     * When true, saving waits for AddInvoiceActivity's result instead of clearing the activity
     * stack, and a successful result closes this screen too.
     */
    public boolean issueInvoice = false;
    /**
     * Default tax and discount settings as strings; SyncHelper parses them, but only while
     * editMode is 1.
     */
    public String taxInfo = null,discountInfo = null;

    /**
     * Sets up the screen in a fixed order: read the Intent and mode, load the item, bind the
     * views, fill them by item type, apply tax and discount, then attach the click listeners once
     * every field is set.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_item);
        Intent intent = getIntent();
        // Returning here skips view binding and listener setup, so the screen stays empty and
        // inert.
        if (intent == null )return;
        allowDiscount = intent.getIntExtra("allowDiscount",2);
        allowTax = intent.getIntExtra("allowTax",1);
        // The discount string is read only for the same allowDiscount values that keep the
        // discount row visible further down.
        if (allowDiscount == 0||allowDiscount == 2){
            discountInfo = intent.getStringExtra("discountInfo");
        }
        // Read before the mode branch: mode 2 overwrites it from the Bundle, while modes 1 and 3
        // keep it over the database value unless it is still -1.
        taxInclusive = intent.getIntExtra("tax_inclusive", -1);

        // Mode 2 takes every value from the Bundle and never queries the database; the keys read
        // depend on data_type.
        if (intent.hasExtra("data")){
            Bundle bundle = intent.getBundleExtra("data");
            dataId = bundle.getString("data_id");
            itemType = bundle.getInt("data_type");
            eAmount = bundle.getDouble("item_e_amount");
            app.invoice.AppUtils.logAppend(new StringBuilder(),dataId,"  ","edit item");
            editMode = 2;
            switch (itemType) {
                case 0:
                    itemName = bundle.getString("item_name");
                    unitType = bundle.getString("item_unit_type");
                    itemCost = bundle.getDouble("item_cost", 0);
                    break;
                case 1:
                    itemName = bundle.getString("item_name");
                    eAttachment = bundle.getString("item_e_attachment");
                    categoryName = bundle.getString("category_name");
                    categoryId = bundle.getString("category_id");
                    categoryIcon = bundle.getInt("category_icon");
                    eTax = bundle.getDouble("e_tax");
                    dateStart = bundle.getLong("data_date0");
                    break;
                case 2:
                    clientId = bundle.getString("client_id");
                    dateStart = bundle.getLong("data_date0");
                    dateEnd = bundle.getLong("data_date1");
                    isAllDay = bundle.getInt("item_time_isAllDay");
                    createAt = bundle.getLong("createAt");
                    // A time item's unit label follows isAllDay: the hour string for 0, otherwise
                    // the day string.
                    if (isAllDay == 0) {
                        unitType = getResources().getString(R.string.hour_type);
                    } else {
                        unitType = getResources().getString(R.string.day_type);
                    }
                    break;
            }
            itemCode = bundle.getString("item_code");
            unitPrice = bundle.getDouble("item_unit_price", 0);
            // Bundle.getDouble yields 0 when the key is missing, so an item without a stored
            // quantity arrives with quantity 0, not 1.
            quantity = bundle.getDouble("item_quantity");
            itemComment = bundle.getString("data_description");
            discountStyle = bundle.getInt("item_discount_style");
            discountCurrencyStyle = bundle.getInt("item_discount_currency_style");
            discountValue = bundle.getDouble("item_discount_value");
            taxId = bundle.getString("tax_id");
            taxName = bundle.getString("tax_name");
            taxRate = bundle.getDouble("tax_rate");
            // Replaces the intent-level tax_inclusive read earlier; a missing key gives 0.
            taxInclusive = bundle.getInt("tax_inclusive");

            dataAttribute0 = bundle.getString("data_attribute0");
            dataAttribute1 = bundle.getString("data_attribute1");
            dataAttribute2 = bundle.getString("data_attribute2");
            dataAttribute3 = bundle.getString("data_attribute3");
            dataAttribute4 = bundle.getString("data_attribute4");

            dataFatherId = bundle.getString("data_father_id");
            linkEstimate = bundle.getString("link_estimate");
        }else {
            // issueInvoice can only become true here, on the non-Bundle path.
            if (intent.hasExtra("issue_invoice")){
                issueInvoice = true;
            }
            // A missing "isNew" extra counts as true, so the default path is mode 1.
            if (intent.getBooleanExtra("isNew", true)){
                editMode = 1;
                // The tax settings string is needed only for new items, whose default rate is
                // looked up later in onCreate.
                if (allowTax == 1) {
                    taxInfo = intent.getStringExtra("taxInfo");
                }
            }else {
                editMode = 3;
                if (intent.hasExtra("unit_price")) {
                    pendingUnitPrice = intent.getDoubleExtra("unit_price", 0);
                }
            }
            // May be null or empty, in which case no item is loaded and the form keeps its layout
            // defaults.
            dataId = intent.getStringExtra("item_id");
        }
        // The DAO must exist before the item query below and before any tax lookup.
        db = new app.invoice.InvoiceDao(this);
        getSupportActionBar().setTitle(R.string.configure_item);
        nameTv = findViewById(R.id.name_tv);
        nameEt = findViewById(R.id.name_et);
        descriptionEt = findViewById(R.id.description_et);
        priceEt = findViewById(R.id.price_et);
        quantityEt = findViewById(R.id.quantity_et);
        typeTv = findViewById(R.id.type_tv);
        typeRl = findViewById(R.id.type_rl);
        priceOffTitleTv = findViewById(R.id.price_off_title_tv);
        priceOffTv = findViewById(R.id.price_off_tv);
        priceOffRl = findViewById(R.id.price_off_rl);
        vatTv = findViewById(R.id.vat_tv);
        vatRl = findViewById(R.id.vat_rl);
        taxTitle = findViewById(R.id.tax_title);
        textCountTv = findViewById(R.id.text_count_tv);
        deleteBt = findViewById(R.id.delete_bt);

        //region set edit text count
        descriptionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Caps the description at 1000 characters. If a paste makes the length 1200, the
                // text is cut to its first 1000 characters and the cursor moves to the end. That
                // setText runs this watcher again with length 1000, which then updates the
                // counter.
                long length = editable.length();
                if (length <= 1000L)
                    textCountTv.setText(length + "/" + 1000);
                else {
                    descriptionEt.setText(editable.toString().substring(0, 1000));
                    descriptionEt.setSelection(1000);
                }
            }
        });
        //endregion

        Log.e("item set action",editMode+"  ");
        // Modes 1 and 3 load from the database; mode 2 goes to the else branch and shows the
        // Bundle values as they are.
        if (editMode == ADD_ACTION||editMode == 3){
            if (!TextUtils.isEmpty(dataId)) {
                Cursor query = db.queryItem(dataId);
                // If no row matches, every field keeps its earlier value, but the view-filling
                // code after the cursor is closed still runs using the current itemType.
                if (query.getCount()>0) {
                    itemType = app.invoice.AppUtils.getIntColumn(query, "data_type");
                    itemName = query.getString(query.getColumnIndex("item_name"));
                    itemCost = query.getDouble(query.getColumnIndex("item_cost"));
                    itemCode = query.getString(query.getColumnIndex("item_code"));
                    clientId = query.getString(query.getColumnIndex("data_client_id"));
                    itemComment = query.getString(query.getColumnIndex("data_description"));
                    unitPrice = query.getDouble(query.getColumnIndex("item_unit_price"));
                    unitType = query.getString(query.getColumnIndex("item_unit_type"));
                    quantity = query.getDouble(query.getColumnIndex("item_quantity"));
                    discountCurrencyStyle = query.getInt(query.getColumnIndex("item_discount_currency_style"));
                    discountStyle = query.getInt(query.getColumnIndex("item_discount_style"));
                    discountValue = query.getDouble(query.getColumnIndex("item_discount_value"));
                    starred = query.getInt(query.getColumnIndex("data_starred"));
                    taxId = query.getString(query.getColumnIndex("item_tax_id"));
                    taxRate = query.getDouble(query.getColumnIndex("item_tax_rate"));
                    taxName = query.getString(query.getColumnIndex("item_tax_name"));
                    // The stored inclusive flag is kept in a local and applied only when no
                    // tax_inclusive came with the Intent.
                    int tax_inclusive = query.getInt(query.getColumnIndex("item_tax_inclusive"));
                    createAt = query.getLong(query.getColumnIndex("data_createAt"));

                    dataFatherId = query.getString(query.getColumnIndex("data_father_id"));
                    linkEstimate = query.getString(query.getColumnIndex("data_link_estimate"));

                    Log.e("get itme quantity>>",quantity+"  "+unitPrice);

                    if (taxInclusive < 0) {
                        taxInclusive = tax_inclusive;
                    }
                    categoryId = query.getString(query.getColumnIndex("item_e_category_id"));
                    eTax = query.getDouble(query.getColumnIndex("item_e_tax"));
                    eAmount = query.getDouble(query.getColumnIndex("item_e_amount"));
                    eAttachment = query.getString(query.getColumnIndex("item_e_attachment"));

                    dateStart = query.getLong(query.getColumnIndex("data_date0"));
                    dateEnd = query.getLong(query.getColumnIndex("data_date1"));
                    isAllDay = query.getInt(query.getColumnIndex("item_time_isAllDay"));
                    dataAttribute0 = query.getString(query.getColumnIndex("data_attribute0"));
                    dataAttribute1 = query.getString(query.getColumnIndex("data_attribute1"));
                    dataAttribute2 = query.getString(query.getColumnIndex("data_attribute2"));
                    dataAttribute3 = query.getString(query.getColumnIndex("data_attribute3"));
                    dataAttribute4 = query.getString(query.getColumnIndex("data_attribute4"));
                    // For time items the stored quantity is ignored and recomputed from the start
                    // and end times.
                    if (itemType == 2) {
                        if (isAllDay == 0) {
                            long mod = dateEnd-dateStart;
                            // Hours come from the milliseconds between start and end, divided by
                            // 3,600,000 and rounded half-up to 2 places. For example, 09:00 to
                            // 11:30 is 9,000,000 ms, which gives 2.50.
                            quantity = new BigDecimal(mod).divide(new BigDecimal(1000 * 60 * 60),2, BigDecimal.ROUND_HALF_UP).doubleValue();

                            unitType = getResources().getString(R.string.cur_hour);

                        } else {
                            // Days are counted after cutting both times to midnight. The count
                            // starts at 1 and grows by one per day until start reaches end, so one
                            // day gives 1 and Monday to Wednesday gives 3. An end before the start
                            // also gives 1.
                            Calendar cl_a = Calendar.getInstance();
                            cl_a.setTimeInMillis(dateStart);
                            cl_a.set(Calendar.HOUR_OF_DAY, 0);
                            cl_a.set(Calendar.MINUTE, 0);
                            cl_a.set(Calendar.SECOND, 0);
                            cl_a.set(Calendar.MILLISECOND, 0);
                            Calendar cl_b = Calendar.getInstance();
                            cl_b.setTimeInMillis(dateEnd);
                            cl_b.set(Calendar.HOUR_OF_DAY, 0);
                            cl_b.set(Calendar.MINUTE, 0);
                            cl_b.set(Calendar.SECOND, 0);
                            cl_b.set(Calendar.MILLISECOND, 0);
                            int dayDis = 1;
                            while (cl_a.getTimeInMillis()<cl_b.getTimeInMillis()){
                                cl_a.add(Calendar.DATE,1);
                                dayDis+=1;
                            }
                            quantity = dayDis;
                            unitType = getResources().getString(R.string.cur_day);
                        }
                        // When issuing an invoice, the defaults come from the user's stored
                        // settings; they take effect only while editMode is 1.
                        if (issueInvoice) {
                            taxInfo = db.getTaxSettings(MyApplication.userId);
                            discountInfo = db.getDiscountInfo(MyApplication.userId);
                        }
                    }else if (itemType == 1){
                        // The category name is looked up by id because the type 1 description
                        // below is built from it.
                        if (!TextUtils.isEmpty(categoryId)) {
                            Cursor cursor = db.queryCategory(categoryId, MyApplication.userId);
                            if (cursor.getCount()>0)
                                categoryName = app.outline.StringAndPrefsUtils.firstRowString(cursor, "c_name");
                            cursor.close();
                        }
                    }
                }
                query.close();
                Log.e("item set rate",taxRate+"  ");
                if (itemType == 0) {
                    nameTv.setText(itemName);
                    typeTv.setText(unitType);
                    if (TextUtils.isEmpty(itemComment)) {

                    } else {
                        descriptionEt.setText(itemComment);
                        textCountTv.setText(itemComment.length() + "/1000");
                    }
                    priceEt.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
                    // A new item always starts at quantity 1, whatever quantity is stored.
                    if (editMode == 1) {
                        quantity = 1.0;
                    }
                    quantityEt.setText(quantity+"");
                }else if (itemType == 1){
                    nameTv.setVisibility(View.GONE);
                    nameEt.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(itemName)) nameEt.setText(itemName);
                    // Any stored comment is replaced: the type 1 description is always the
                    // category name, a dash, and the formatted start date.
                    itemComment = categoryName+"-"+ AppUtils.formatMediumDateAlt(dateStart);
                    typeTv.setText(unitType);
                    descriptionEt.setText(itemComment);
                    priceEt.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
                    if (editMode == 1) {
                        quantity = 1.0;
                    }
                    quantityEt.setText(quantity+"");
                }else if (itemType == 2){
                    // Time items drop the stored price and use pendingUnitPrice, which stays 0
                    // unless mode 3 received a "unit_price" extra.
                    unitPrice = pendingUnitPrice;
                    String durationText = AppUtils.formatDateRange(dateStart, dateEnd, isAllDay);
                    nameTv.setText(durationText);
                    typeTv.setText(unitType);
                    typeTv.setEnabled(false);
                    if (TextUtils.isEmpty(itemComment)) {

                    } else{
                        descriptionEt.setText(itemComment);
                        textCountTv.setText(itemComment.length() + "/1000");
                    }

                    // Overrides the label set just above with the hour or day string that matches
                    // the recomputed quantity.
                    if (isAllDay == 0)
                        typeTv.setText(getResources().getString(R.string.cur_hour));
                    else
                        typeTv.setText(getResources().getString(R.string.cur_day));
                    typeTv.setEnabled(false);
                    typeTv.setClickable(false);

                    quantityEt.setText(quantity+"");
                    priceEt.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
                }
            }
            // In this branch only mode 3 shows delete; mode 2 always shows it.
            if (editMode == 3){
                deleteBt.setVisibility(View.VISIBLE);
            }
        }else {
            // Mode 2 shows the Bundle values; a time item's name is its formatted date range
            // rather than a stored name.
            if (itemType == 2){
                String durationText = AppUtils.formatDateRange(dateStart, dateEnd, isAllDay);
                nameTv.setText(durationText);
            }else {
                nameTv.setText(itemName);
            }
            typeTv.setText(unitType);
            if (TextUtils.isEmpty(itemComment)) {

            } else{
                descriptionEt.setText(itemComment);
                textCountTv.setText(itemComment.length() + "/1000");
            }
            priceEt.setText(MyApplication.currencySymbol + AppUtils.formatDecimal(unitPrice));
            quantityEt.setText(quantity+"");
            deleteBt.setVisibility(View.VISIBLE);
        }
        Log.e("item set allowTax",allowTax+"  ");
        if (allowTax == 0){
            vatRl.setVisibility(View.GONE);
        }else {
            // A new item takes its tax from the settings' default rate id, looked up in the tax
            // table. If that id is missing or taxInfo is null, the tax fields and the row keep
            // what was already loaded.
            if (editMode == 1){
                if (taxInfo!=null) {
                    String settingTaxId = SyncHelper.taxSettingsFromJson(taxInfo).defaultRate;
                    Cursor query = db.queryTax(settingTaxId);
                    if (query.getCount()>0) {
                        query.moveToFirst();
                        taxRate = query.getDouble(query.getColumnIndex("tax_rate"));
                        taxName = query.getString(query.getColumnIndex("tax_name"));
                        taxId = settingTaxId;
                        if (!TextUtils.isEmpty(taxName)) {
                            taxTitle.setText(taxName);
                        }
                        // The rate is shown as a double followed by "%", for example 7.5 shows as
                        // "7.5%".
                        vatTv.setText(taxRate + "%");
                    }
                    query.close();
                }
            }else {
                if (!TextUtils.isEmpty(taxName)) {
                    taxTitle.setText(taxName);
                }
                vatTv.setText(taxRate + "%");
            }
        }

        if (allowDiscount == -1 || allowDiscount == 1) {
            priceOffRl.setVisibility(View.GONE);
        }else {
            if (editMode == 1){
                if(discountInfo != null) {
                    // A new item copies its discount style, amount style and value from the
                    // settings; without settings, showDiscount is not called and the row keeps its
                    // layout text.
                    DiscountInfo discount=SyncHelper.discountFromJson(discountInfo);
                    discountStyle = discount.style;
                    discountCurrencyStyle = discount.amountStyle;
                    discountValue = discount.value;

                    showDiscount(discountStyle, discountCurrencyStyle);
                }
            }else {
                showDiscount(discountStyle, discountCurrencyStyle);
            }

        }
        // A time item's quantity and unit are derived from its dates, so the unit row and the
        // quantity field are locked.
        if (itemType == 2){
            typeRl.setEnabled(false);
            quantityEt.setFocusable(false);
        }else {
            typeRl.setEnabled(true);
            quantityEt.setFocusable(true);
        }
        typeRl.setOnClickListener(this);
        priceOffRl.setOnClickListener(this);
        vatRl.setOnClickListener(this);
        deleteBt.setOnClickListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save collects the typed values, builds the item Bundle with its total, and opens
     * AddInvoiceActivity. Home just finishes the screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save){
            long updateTime = System.currentTimeMillis();
            // The unit type is stored before any parsing, so it is kept even when a bad quantity
            // later stops the save.
            db.saveUnitType(unitType,MyApplication.userId,updateTime);
            if (priceEt.getText() != null && priceEt.getText()
                    .length() > 0) {
                try {
                    String number = priceEt.getText().toString();
                    // Takes the first run of digits with at most one dot or comma, so the currency
                    // symbol in front is skipped. For example, "$12.50" gives "12.50" and then 12.5. A
                    // minus sign is never captured. If nothing matches, unitPrice keeps its
                    // earlier value.
                    Matcher matcher = Pattern.compile("[0-9]+[.,]{0,1}[0-9]*").matcher(number);
                    if (matcher.find()) {
                        number = matcher.group().replace(",", ".");
                        unitPrice = Double.parseDouble(number);
                    }
                } catch (Exception e) {
                    // A failed price parse only shows a toast; the save goes on with the earlier
                    // unitPrice.
                    e.printStackTrace();
                    Toast.makeText(ItemConfigureActivity.this, getResources().getString(R.string.price_number_format_error), Toast.LENGTH_LONG).show();
                }
            }else {
                unitPrice = 0;
            }
            if (descriptionEt.getText() != null) {
                itemComment = descriptionEt.getText().toString();
            }
            if (quantityEt.getText() != null) {
                String quantity_text = quantityEt.getText()
                        .toString();
                try {
                    // A comma becomes a dot, so "1,5" gives 1.5. Empty or invalid text shows a
                    // toast and returns false, which leaves the screen open and sends nothing.
                    quantity =Double.parseDouble(quantity_text.replace(",", "."));

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(
                                    ItemConfigureActivity.this,
                                    getResources().getString(
                                            R.string.quantity_number_format_error),
                                    Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            Intent intent = new Intent();
            intent.setClass(ItemConfigureActivity.this,AddInvoiceActivity.class);
            // Without issueInvoice, CLEAR_TOP returns to an AddInvoiceActivity already on the
            // stack and removes the screens above it. With it, the client id is passed along and a
            // result is awaited.
            if (!issueInvoice) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }else {
                intent.putExtra("issueInvoice",issueInvoice);
                intent.putExtra("clientID",clientId);
            }
            Bundle data = new Bundle();
            // Only mode 3 marks the item as not new and carries its creation time.
            if (editMode == 3){
                data.putBoolean("isNew",false);
                data.putLong("createAt",createAt);
            }else {
                data.putBoolean("isNew", true);
            }
            // A new time item keeps its id and creation time; any other new item gets a random
            // UUID here.
            if (editMode == ADD_ACTION) {
                if (itemType != 2) {//非时间的新建
                    dataId = UUID.randomUUID().toString();
                }else {//时间的新建
                    data.putLong("createAt",createAt);
                }
                data.putBoolean("isEdit", false);
            } else {

                data.putBoolean("isEdit", true);
                if (itemType == 2) {//时间的编辑
                    data.putLong("createAt",createAt);
                }
            }
            data.putString("data_id",dataId);
            data.putInt("data_type",itemType);
            data.putString("data_client_id",clientId);
            data.putLong("data_date0",dateStart);
            data.putLong("data_date1",dateEnd);
            data.putString("data_description",itemComment);
            data.putInt("data_starred",starred);
            data.putDouble("item_cost", itemCost);
            data.putString("item_code", itemCode);
            data.putInt("item_discount_style",discountStyle);
            data.putInt("item_discount_currency_style",discountCurrencyStyle);
            data.putDouble("item_discount_value", discountValue);
            data.putString("item_name", itemName);
            data.putDouble("item_unit_price", unitPrice);
            data.putString("item_unit_type", unitType);
            data.putDouble("item_quantity",quantity);
            data.putString("tax_id", taxId);
            data.putString("tax_name", taxName);
            data.putDouble("tax_rate", taxRate);
            data.putInt("tax_inclusive", taxInclusive);

            data.putDouble("item_e_amount",eAmount);
            data.putString("item_e_attachment",eAttachment);
            data.putInt("category_icon", categoryIcon);
            data.putString("category_id", categoryId);
            data.putString("category_name",categoryName);
            data.putDouble("e_tax",eTax);

            data.putInt("item_time_isAllDay",isAllDay);

            data.putString("link_estimate",linkEstimate);
            data.putString("data_father_id",dataFatherId);
            Log.e("set item>>",dataFatherId+"  "+editMode);
            data.putBoolean("isChange", true);

            data.putString("data_attribute0", dataAttribute0);
            data.putString("data_attribute1", dataAttribute1);
            data.putString("data_attribute2", dataAttribute2);
            data.putString("data_attribute3", dataAttribute3);
            data.putString("data_attribute4", dataAttribute4);

            // A discount (style 0) comes out negative and a markup positive. With currency style 0
            // the value is a percentage: quantity × unitPrice × discountValue goes to
            // CommonUtils.divideWithScale with 100 at scale 5, and the result is rounded half-up
            // to 2 places. Other currency styles use discountValue as a fixed amount, so a
            // discount of 5 gives -5 and a markup of 5 gives +5.
            BigDecimal discount_price;
            if (discountStyle == 0){//discount
                if (discountCurrencyStyle == 0){

                    discount_price = (CommonUtils.divideWithScale(100,new BigDecimal(-quantity).multiply(new BigDecimal(unitPrice)).multiply(new BigDecimal(discountValue)),5, BigDecimal.ROUND_HALF_UP)).setScale(2, BigDecimal.ROUND_HALF_UP);
                }else {
                    discount_price = new BigDecimal(-discountValue);
                }
            }else {
                if (discountCurrencyStyle == 0){

                    discount_price = (CommonUtils.divideWithScale(100,new BigDecimal(quantity).multiply(new BigDecimal(unitPrice)).multiply(new BigDecimal(discountValue)),5, BigDecimal.ROUND_HALF_UP)).setScale(2, BigDecimal.ROUND_HALF_UP);
                }else {
                    discount_price = new BigDecimal(discountValue);
                }
            }
             // The total combines quantity, unitPrice and the signed discount_price, rounded
             // half-up to 2 places, so a discount lowers the total and a markup raises it.
             double total = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(quantity),new BigDecimal(unitPrice),discount_price,2, BigDecimal.ROUND_HALF_UP);
            data.putDouble("total_amount",total);
            intent.putExtra("data",data);
            // When issuing an invoice, the result comes back under EDIT_INVOICE, and
            // onActivityResult then finishes this screen as well.
            if (issueInvoice){
                startActivityForResult(intent,EDIT_INVOICE);
            }else {
                startActivity(intent);
            }

        }else if (item.getItemId() == android.R.id.home){
            finish();
        }
        // Both after saving and after home, the superclass answer is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes each child screen's answer into the fields and views. Replies without RESULT_OK are
     * ignored, and so are replies with no data for the unit, discount and tax requests.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case EDIT_UNIT:
                if (resultCode == RESULT_OK && data != null){
                    unitType = data.getStringExtra("unit_type");
                    typeTv.setText(unitType);
                }
                break;
            case EDIT_DISCOUNT:
                if (resultCode == RESULT_OK && data != null){
                    Bundle bundle = data.getBundleExtra("data");
                    // Missing keys default to currency style 1 (a fixed amount), discount style 0
                    // (a discount) and value 0.
                    discountCurrencyStyle = bundle.getInt("currency_style", 1);
                    discountStyle = bundle.getInt("discount_style",0);
                    discountValue = bundle.getDouble("discount_value",0);
                    showDiscount(discountStyle, discountCurrencyStyle);
                }
                break;
            case EDIT_TAX:
                if (resultCode == RESULT_OK && data != null){
                    Bundle bundle = data.getBundleExtra("data");
                    taxName = bundle.getString("tax_name");
                    // Choosing the "no tax" entry, or getting an empty name, clears every tax
                    // field; taxInclusive becomes 0, not the -1 "unknown" marker.
                    if (getResources().getString(R.string.no_tax).equals(taxName)||TextUtils.isEmpty(taxName)){
                        taxName = null;
                        taxId = null;
                        taxRate = 0;
                        taxInclusive = 0;
                        vatTv.setText("");
                        taxTitle.setText(getResources().getString(R.string.vat));
                    }else {
                        taxId = bundle.getString("tax_id");
                        taxRate = bundle.getDouble("rate",0);
                        taxInclusive = bundle.getInt("inclusive");
                        vatTv.setText(taxRate + "%");
                        taxTitle.setText(taxName);
                    }
                }
                break;
            // When the invoice screen reports success, that success is passed to whoever opened
            // this screen, and this screen closes.
            case EDIT_INVOICE:
                if (resultCode == RESULT_OK){
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Each row opens its editor with the current values; the request codes sent here are the ones
     * onActivityResult matches.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.price_off_rl:
                intent = new Intent(ItemConfigureActivity.this,DiscountAndMarkupActivity.class);
                intent.putExtra("discount_style",discountStyle);
                intent.putExtra("currency_style",discountCurrencyStyle);
                intent.putExtra("discount_value",discountValue);
                startActivityForResult(intent,EDIT_DISCOUNT);
                break;
            case R.id.type_rl:
                intent = new Intent(ItemConfigureActivity.this,UnitTypeActivity.class);
                intent.putExtra("unit_type",unitType);
                startActivityForResult(intent,EDIT_UNIT);
                break;
            case R.id.vat_rl:
                intent = new Intent(ItemConfigureActivity.this,VATActivity.class);
                // The tax id is sent only when it is non-empty, while the name, rate and inclusive
                // flag are always sent.
                if (!TextUtils.isEmpty(taxId)&&taxId.length()>0) {
                    intent.putExtra("tax_id", taxId);
                }
                intent.putExtra("tax_name",taxName);
                intent.putExtra("tax_rate",taxRate);
                intent.putExtra("tax_inclusive",taxInclusive);
                startActivityForResult(intent,EDIT_TAX);
                break;
            case R.id.delete_bt:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ItemConfigureActivity.this);
                builder.setMessage(R.string.delete_item_msg);
                builder.setNegativeButton(R.string.cancel, null);
                // Nothing is deleted here: the item id goes back under "delete_item" with
                // RESULT_OK, and the screen closes.
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent();
                        intent.putExtra("delete_item",dataId);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * Uses the style parameters only for the title and the format; the number shown is always the
     * discountValue field.
     */
    public final void showDiscount(int discountStyle,int discountCurrencyDefault){
        if (discountStyle == 0){
            priceOffTitleTv.setText(getResources().getString(R.string.discount));

        }else {
            priceOffTitleTv.setText(getResources().getString(R.string.markup));
        }
        // currency style 1 shows an amount, otherwise a percentage
        if (discountCurrencyDefault == 1) {
            // For a fixed amount, the currency symbol is passed in a StringBuilder to the helper,
            // which adds the formatted value and fills the view.
            app.invoice.AppUtils.appendFormattedDoubleToView(discountValue,
                    new StringBuilder().append(MyApplication.currencySymbol), priceOffTv);
        }else {
            // A percentage shows Java's double text, so a value of 10 appears as "10.0%".
            priceOffTv.setText(discountValue+"%");
        }
    }
}
