/*
 * Lets the user edit a list of invoice items passed in by Intent, one row per item in a
 * RecyclerView, and sends the edited list to AddInvoiceActivityTab on save. Row edits arrive
 * through rowListener. Name, quantity and price are written straight into the shared items list.
 * Unit, discount and tax open other activities with the row position, and their results are
 * applied in onActivityResult, matched by request codes 861, 862 and 863. After each change made
 * by those activities, setItems and a notify call redraw the rows; tax controls show only when the
 * saved tax settings apply.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.invoice.UnitTypeActivityTab;
import com.elnovel.invoice.ui_tab.invoice.VATActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.adapter.ItemConfigAdapter;
import app.invoice.SyncHelper;
import app.list.PasswordLockActivity;
import app.callback.TabListener;
import model.InvoiceItem;
import model.TaxInfo;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemListConfigureActivityTab extends PasswordLockActivity {
    public RecyclerView recyclerView;
    public ItemConfigAdapter adapter;
    public app.invoice.InvoiceDao dataHelper;

    /**
     * The rows being edited; the adapter, rowListener and onActivityResult all index into this
     * list by position, so positions must stay in step with it.
     */
    public ArrayList<InvoiceItem> items;

    /**
     * Set from the saved tax settings' apply flag in onCreate and passed to the adapter as
     * showVat; stays true when taxSettingsFromJson returns null.
     */
    public boolean allowEdit = true;

    /**
     * Callbacks from the adapter's rows; each receives the row position i into items.
     */
    public TabListener rowListener = new TabListener() {

        @Override
        public final void onDescriptionChanged(int i, String s) {

            // An empty name is ignored, so clearing the field keeps the previous name.
            if (!TextUtils.isEmpty(s)) {
                InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
                item.name = s;
            }
        }

        @Override
        public final void onQuantityChanged(int i, String s) {
            InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
            // Defaults to 0, so text with no digits, such as an empty field, sets the quantity to
            // 0.
            double d = 0;
            try {
                // accepts both "." and "," as decimal separator
                Pattern pattern = Pattern.compile("[0-9]+[\\.,]{0,1}[0-9]*");
                Matcher matcher = pattern.matcher(s);
                // Only the first matching number is used and other text is dropped, e.g. "2,5 h"
                // matches "2,5", becomes "2.5" and gives 2.5; a sign is not matched, so "-3" gives
                // 3.
                if (matcher.find()) {
                    String input = matcher.group();
                    input = input.replace(",", ".");
                    d = Double.parseDouble(input);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.quantity = d;


        }

        @Override
        public final void onPriceChanged(int i, String s) {
            // Parsed without the currency symbol the field shows. A comma separator or trailing
            // text fails to parse and the price becomes 0.
            InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
            double d = 0;
            try {
                d = Double.parseDouble(s.replace(MyApplication.currencySymbol, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.unitPrice = d;
        }


        @Override
        public final void onDiscountClicked(int i) {
            InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
            int discountStyle = item.discountStyle;
            int currencyStyle = item.discountCurrencyStyle;
            double discountValue = item.discountValue;
            // The current discount settings and the row position go to
            // DiscountAndMarkupActivityTab; its result comes back under request code 862 inside a
            // "data" bundle.
            Intent intent = new Intent(ItemListConfigureActivityTab.this, DiscountAndMarkupActivityTab.class);
            intent.putExtra("discount_style", discountStyle);
            intent.putExtra("currency_style", currencyStyle);
            intent.putExtra("discount_value", discountValue);
            intent.putExtra("position", i);
            ItemListConfigureActivityTab.this.startActivityForResult(intent, 862);
        }


        @Override
        public final void onUnitClicked(int i) {
            InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
            String unit = item.unitType;
            // Request code 861 routes the chosen unit back to this row in onActivityResult.
            Intent intent = new Intent(ItemListConfigureActivityTab.this, UnitTypeActivityTab.class);
            intent.putExtra("unit_type", unit);
            intent.putExtra("position", i);
            ItemListConfigureActivityTab.this.startActivityForResult(intent, 861);
        }

        @Override
        public final void onDeleteItem(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ItemListConfigureActivityTab.this);
            builder.setMessage(R.string.delete_chose_item);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // position is captured when the dialog opens and the list changes only on
                    // confirmation; all remaining rows are then rebound, since rows after the
                    // removed one shift down by one.
                    ItemListConfigureActivityTab.this.items.remove(position);
                    ItemListConfigureActivityTab.this.adapter.setItems(ItemListConfigureActivityTab.this.items);
                    ItemListConfigureActivityTab.this.adapter.notifyItemRemoved(position);
                    ItemListConfigureActivityTab.this.adapter.notifyItemRangeChanged(0, ItemListConfigureActivityTab.this.items.size());
                }
            });
            builder.create().show();
        }

        @Override
        public final void onTaxClicked(int i) {
            InvoiceItem item = ItemListConfigureActivityTab.this.items.get(i);
            String taxId = item.taxId;
            String taxName = item.taxName;
            double rate = item.taxRate;
            int inclusive = item.taxInclusive;

            Intent intent = new Intent(ItemListConfigureActivityTab.this, VATActivityTab.class);
            // tax_id is sent only when non-empty; the name, rate, inclusive flag and position are
            // always sent.
            if (!TextUtils.isEmpty(taxId) && taxId.length() > 0) {
                intent.putExtra("tax_id", taxId);
            }
            intent.putExtra("tax_name", taxName);
            intent.putExtra("tax_rate", rate);
            intent.putExtra("tax_inclusive", inclusive);
            intent.putExtra("position", i);
            ItemListConfigureActivityTab.this.startActivityForResult(intent, 863);
        }

    };

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        switch (i) {
            case 861 /*861*/:
                // -1 is Activity.RESULT_OK; a cancelled result or a missing Intent leaves the row
                // unchanged.
                if (i2 == -1 && intent != null) {
                    String unit = intent.getStringExtra("unit_type");
                    // A missing position reads as -1 and skips the update.
                    int position = intent.getIntExtra("position", -1);
                    if (position > -1) {
                        InvoiceItem item = items.get(position);
                        item.unitType = unit;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                return;
            case 862 /*862*/:
                if (i2 == -1 && intent != null) {
                    // Here the values come inside a "data" bundle rather than as direct extras;
                    // absent keys fall back to currency style 1, discount style 0 and value 0.0.
                    Bundle args = intent.getBundleExtra("data");
                    int currencyStyleColor = args.getInt("currency_style", 1);
                    int discountStyle = args.getInt("discount_style", 0);
                    double discountSet = args.getDouble("discount_value", 0.0);
                    int position = args.getInt("position", -1);
                    if (position > -1) {
                        InvoiceItem item = items.get(position);
                        item.discountStyle = discountStyle;
                        item.discountCurrencyStyle = currencyStyleColor;
                        item.discountValue = discountSet;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else
                    return;
            case 863 /*863*/:
                if (i2 == -1 && intent != null) {
                    Bundle b = intent.getBundleExtra("data");
                    String taxName = b.getString("tax_name");
                    int position = b.getInt("position", -1);
                    String taxId = null;
                    double rate = 0;
                    int inclusive = 0;
                    // Choosing the no-tax entry or an empty name stores the VAT label with a null
                    // id, rate 0 and inclusive 0.
                    if (getResources().getString(R.string.no_tax).equals(taxName) || TextUtils.isEmpty(taxName)) {
                        taxName = getResources().getString(R.string.vat);
                    } else {
                        taxId = b.getString("tax_id");
                        // The result is read with the keys "rate" and "inclusive", not the
                        // "tax_rate" and "tax_inclusive" keys sent by onTaxClicked.
                        rate = b.getDouble("rate", 0);
                        inclusive = b.getInt("inclusive");
                    }
                    if (position > -1) {
                        InvoiceItem item = items.get(position);
                        item.taxName = taxName;
                        item.taxId = taxId;
                        item.taxRate = rate;
                        item.taxInclusive = inclusive;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_item_list_configure);
        dataHelper = new app.invoice.InvoiceDao(this);
        setDialogSize();
        ((AppBarLayout) findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The empty list stays only when there is no Intent; otherwise the "data" extra supplies
        // the rows.
        items = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            items = intent.getParcelableArrayListExtra("data");
        }
        // allowEdit must be settled before the adapter is built below, since it becomes
        // adapter.showVat.
        TaxInfo taxInfo = SyncHelper.taxSettingsFromJson(dataHelper.getTaxSettings(MyApplication.userId));
        if (taxInfo != null) {
            allowEdit = taxInfo.apply;
        }
        recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ItemConfigAdapter(this);
        adapter.setItems(items);
        adapter.showVat = allowEdit;
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {

                // Adds 12 dp above every row, converted to pixels for this screen's density.
                rect.top = AppUtils.dpToPx(ItemListConfigureActivityTab.this, 12.0F);
                super.getItemOffsets(rect, view, recyclerView, state);
            }
        });
        // Row callbacks reach rowListener through this field.
        adapter.listener = rowListener;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.save) {

                // Save sends the edited list to AddInvoiceActivityTab under "item_list"; with
                // FLAG_ACTIVITY_CLEAR_TOP, an existing instance of it in the task is brought
                // forward and the activities above it, this one included, are closed.
                Intent intent = new Intent(this, AddInvoiceActivityTab.class);
                intent.putParcelableArrayListExtra("item_list", items);
                // FLAG_ACTIVITY_CLEAR_TOP
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            // The home arrow closes the screen without returning the edits.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
