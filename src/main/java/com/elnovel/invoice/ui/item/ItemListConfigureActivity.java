/*
 * Lets the user adjust a list of invoice items received through the intent before the list goes
 * back to the invoice screen. ItemConfigAdapter shows each item, and its TabListener callbacks
 * edit the in-memory list directly for text fields and open separate screens for discount, tax and
 * unit. Those screens answer through onActivityResult with the item's position, which picks the
 * entry to change before the adapter is refreshed. Nothing is written to the database here: the
 * save menu hands the whole list to the invoice screen.
 */
package com.elnovel.invoice.ui.item;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.invoice.UnitTypeActivity;
import com.elnovel.invoice.ui.invoice.VATActivity;
import com.elnovel.invoicepro.a.R;
import app.adapter.ItemConfigAdapter;
import base.BaseActivity;
import app.callback.TabListener;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import model.TaxInfo;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemListConfigureActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public ItemConfigAdapter adapter;
    /**
     * These are the items passed in the intent. The callbacks and results change these objects in
     * place, and the adapter is given the same list reference.
     */
    public ArrayList<InvoiceItem> items;

    public app.invoice.InvoiceDao database;
    public boolean showPrices = true;

    /**
     * Row callbacks from the adapter. Each one receives a row position that must be a valid index
     * into items.
     */
    public TabListener itemListener = new TabListener() {
        @Override
        public void onDiscountClicked(final int position) {
            final InvoiceItem item = items.get(position);
            int discountStyle = item.discountStyle;
            int currencyStyle = item.discountCurrencyStyle;
            double discountValue = item.discountValue;
            Intent intent = new Intent(ItemListConfigureActivity.this, DiscountAndMarkupActivity.class);
            intent.putExtra("discount_style", discountStyle);
            intent.putExtra("currency_style", currencyStyle);
            intent.putExtra("discount_value", discountValue);
            intent.putExtra("position", position);
            startActivityForResult(intent, 862);
        }

        @Override
        public void onTaxClicked(final int position) {
            final InvoiceItem item = items.get(position);
            String taxId = item.taxId;
            String taxName = item.taxName;
            double taxRate = item.taxRate;
            int taxInclusive = item.taxInclusive;
            Intent intent = new Intent(ItemListConfigureActivity.this, VATActivity.class);
            if (!TextUtils.isEmpty(taxId) && taxId.length() > 0) {
                intent.putExtra("tax_id", taxId);
            }
            intent.putExtra("tax_name", taxName);
            intent.putExtra("tax_rate", taxRate);
            intent.putExtra("tax_inclusive", taxInclusive);
            intent.putExtra("position", position);
            startActivityForResult(intent, 863);
        }

        @Override
        public void onDeleteItem(final int position) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ItemListConfigureActivity.this);
            dialog.setMessage(R.string.delete_chose_item);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    items.remove(position);
                    adapter.setItems(items);
                    adapter.notifyItemRemoved(position);
                    adapter.notifyItemRangeChanged(0, items.size());
                }
            });
            dialog.create().show();
        }

        @Override
        public void onUnitClicked(final int position) {
            final InvoiceItem item = items.get(position);
            String unitType = item.unitType;
            Intent intent = new Intent(ItemListConfigureActivity.this, UnitTypeActivity.class);
            intent.putExtra("unit_type", unitType);
            intent.putExtra("position", position);
            startActivityForResult(intent, 861);
        }

        @Override
        public void onDescriptionChanged(int position, final String description) {
            if (TextUtils.isEmpty(description)) return;
            items.get(position).name = description;
        }

        @Override
        public void onQuantityChanged(int position, final String quantity) {
            InvoiceItem item = items.get(position);
            double amount = 0.0;
            try {
                // Takes the first run of digits with at most one dot or comma: "2.5 h" and "2,5 h"
                // give 2.5. A sign is not read, so "-4" gives 4, and text without digits gives 0.
                Pattern pattern = Pattern.compile("[0-9]+[\\.,]{0,1}[0-9]*");
                final Matcher matcher = pattern.matcher(quantity);
                if (matcher.find()) {
                    String value = matcher.group();
                    amount = Double.parseDouble(value.replace(",", "."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The parsed value is always assigned, even when it is 0, so the previous quantity is
            // never kept.
            item.quantity = amount;
        }

        @Override
        public void onPriceChanged(int position, String price) {
            InvoiceItem item = items.get(position);
            // The field shows the currency symbol before the price, which is left out. Empty or
            // non-numeric text sets the price to 0.0 instead of keeping the old value.
            double amount = 0.0;
            try {
                // With currency symbol "$", the text "$12.50" gives 12.5. The text "1,234" cannot
                // be parsed with its comma and gives 0.0.
                amount = Double.parseDouble(price.replace(MyApplication.currencySymbol, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.unitPrice = amount;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 863: {
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    // The tax screen packs its answer in a Bundle under "data". The rate and
                    // inclusive flag come back under "rate" and "inclusive", not under the
                    // "tax_rate" and "tax_inclusive" keys that were sent out.
                    Bundle bundle = data.getBundleExtra("data");
                    String taxId = null;
                    String taxName = bundle.getString("tax_name");
                    double taxRate = 0.0;
                    int position = bundle.getInt("position", -1);
                    int inclusive = 0;
                    // Choosing the no-tax entry, or returning no name, clears the tax: the id
                    // becomes null, the rate 0.0 and inclusive 0, and the name is reset to the VAT
                    // label.
                    if (getResources().getString(R.string.no_tax).equals(taxName) || TextUtils.isEmpty(taxName)) {
                        taxName = getResources().getString(R.string.vat);
                    } else {
                        taxId = bundle.getString("tax_id");
                        taxRate = bundle.getDouble("rate", 0.0);
                        inclusive = bundle.getInt("inclusive");
                    }
                    // A missing position reads as -1, and the result is then dropped.
                    // notifyDataSetChanged rebinds every row because the item was changed in
                    // place.
                    if (position > -1) {
                        final InvoiceItem item = items.get(position);
                        item.taxName = taxName;
                        item.taxId = taxId;
                        item.taxRate = taxRate;
                        item.taxInclusive = inclusive;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 862: {
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    Bundle bundle = data.getBundleExtra("data");
                    // Defaults when a key is absent: currency style 1, discount style 0 and value
                    // 0.
                    int currencyStyle = bundle.getInt("currency_style", 1);
                    int discountStyle = bundle.getInt("discount_style", 0);
                    double discountValue = bundle.getDouble("discount_value", 0);
                    int position = bundle.getInt("position", -1);
                    if (position > -1) {
                        final InvoiceItem item = items.get(position);
                        item.discountStyle = discountStyle;
                        item.discountCurrencyStyle = currencyStyle;
                        item.discountValue = discountValue;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 861: {
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    String unitType = data.getStringExtra("unit_type");
                    int position = data.getIntExtra("position", -1);
                    if (position > -1) {
                        items.get(position).unitType = unitType;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list_configure);
        database = new app.invoice.InvoiceDao(this);
        getSupportActionBar().setTitle(R.string.configure_item);
        items = new ArrayList<>();
        Intent intent = getIntent();
        // The list passed under "data" replaces the empty list created above. The adapter and
        // callbacks then work on that passed list.
        if (intent != null) {
            items = intent.getParcelableArrayListExtra("data");
        }
        String settingStr = database.getTaxSettings(MyApplication.userId);
        TaxInfo taxSettings = SyncHelper.taxSettingsFromJson(settingStr);
        if (taxSettings != null) {
            showPrices = taxSettings.apply;
        }
        recyclerView = findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemConfigAdapter(this);
        adapter.setItems(items);
        // showVat is set from the stored tax settings' apply flag, or stays true when
        // taxSettingsFromJson returns null.
        adapter.showVat = showPrices;
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds a 12 dp gap above every row, including the first.
                outRect.top = AppUtils.dpToPx(ItemListConfigureActivity.this, 12.0F);
                super.getItemOffsets(outRect, view, parent, state);
            }
        };
        recyclerView.addItemDecoration(itemDecoration);
        adapter.listener = itemListener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // Save sends the edited list as item_list. With FLAG_ACTIVITY_CLEAR_TOP, if
                // AddInvoiceActivity is already in the task, the activities above it are closed,
                // this one included, so the user goes back to the invoice screen rather than to
                // this list.
                Intent intent = new Intent(this, AddInvoiceActivity.class);
                intent.putParcelableArrayListExtra("item_list", items);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // The home button finishes without a result. The edits lived only in memory, so they
            // are discarded.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
