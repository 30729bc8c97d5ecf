/*
 * Handles the save button of the add-rate dialog opened from VATActivityTab. It turns the typed
 * name and rate into a TaxRecord, appends it to the tab's list and selects it. It writes straight
 * into the tab's shared fields taxName, taxRate and taxId and into its list and adapter, so the
 * tab's save menu later returns this rate. When the tab's isNewRate flag is set, the record is
 * also stored locally under a fresh id and uploaded on the tab's single-thread executor. Otherwise
 * it lives only in the list, with no id.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import app.invoice.SyncHelper;
import model.TaxRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.UUID;

public  final class AddTaxRateClickListener implements DialogInterface.OnClickListener {
    public final EditText nameEdit;
    public final AmountEditText rateEdit;
    public final VATActivityTab tab;

    public AddTaxRateClickListener(VATActivityTab tab, EditText nameText, AmountEditText rateText) {
        this.tab=tab;
        this.nameEdit=nameText;
        this.rateEdit=rateText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String taxName=null;
        if (nameEdit.getText()!=null){
            taxName=app.invoice.AppUtils.getTrimmedText(nameEdit);
        }
        // An empty or all-blank name stops here with a toast, and the tab's fields and list stay
        // unchanged.
        if (!TextUtils.isEmpty(taxName) && taxName.length()>0){
            tab.taxName=taxName;
            if (rateEdit.getText()!=null){
                try {
                    String rateStr = rateEdit.getText().toString();
                    Log.e("rate Str>>>>", rateStr +"<<<<");
                    tab.taxRate = Double.parseDouble(rateStr);
                }catch (NumberFormatException ne){
                    ne.printStackTrace();
                    tab.taxRate=0;
                }
            }else {
                tab.taxRate=0;
            }
            TaxRecord record=new TaxRecord();
            record.name=tab.taxName;
            record.rate=tab.taxRate;
            if (tab.isNewRate){
                final  long sendTime= AppUtils.getNetworkTime();
                final  String uuid= UUID.randomUUID().toString();
                record.id=uuid;
                record.createAt=sendTime;
                record.editAt=sendTime;
                // The tab's taxId follows the new id, so saving the tab returns this record's id.
                tab.taxId=uuid;
                Log.e("new rate", uuid + " ");
                // The local insert finishes on this thread before the upload task is queued.
                tab.repository.insertTax(MyApplication.userId, record, 0);
                tab.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The upload takes a fresh time for syncAt. updateTaxSyncTime runs only after saveTable
                        // returns without throwing.
                        long sendTime= AppUtils.getNetworkTime();
                        InvoiceTable table=new InvoiceTable();
                        String json= SyncHelper.taxToJson(record);
                        table.setContentInfo(json);
                        table.setDataID(uuid);
                        table.setUserID(MyApplication.userId);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(sendTime));
                        table.setDataType("5");
                        try {
                            CloudSync.saveTable(table);
                            tab.repository.updateTaxSyncTime(uuid, sendTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else {
                // Without isNewRate the record keeps a null id and nothing is stored or uploaded.
                // An empty taxId with a rate above 0 is what VATActivityTab's load treats as a
                // custom rate.
                tab.taxId=null;
            }
            tab.taxRates.add(record);
            tab.adapter.setItems(tab.taxRates);
            // The appended row is always the last one, so the selection is size minus one. With
            // the no-tax row and two stored rates, the list grows to 4 and the selection becomes
            // 3.
            tab.adapter.selectedPosition=tab.taxRates.size()-1;
            tab.adapter.notifyDataSetChanged();
        }else {
            Toast.makeText(tab,
                    tab.getResources().getString(R.string.enter_tax_name),
                    Toast.LENGTH_LONG).show();
        }
    }
}
