/*
 * Saves a new item built from the form values held on the activity. It gives the item a random
 * UUID and writes that id back to activity.itemId. Creation and edit times are set to the same
 * moment. It inserts the row, records the unit type locally, queues the cloud upload on the
 * activity's executor, and closes the screen with RESULT_OK.
 */
package app.invoice.listeners;

import android.app.Activity;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.NewItemActivity;

import java.util.UUID;

import model.InvoiceItem;

public final class ItemSaveClickListener implements View.OnClickListener {

    public final NewItemActivity activity;

    @Override
    public void onClick(View v) {
        InvoiceItem invoiceItem = new InvoiceItem();
        // Stored on the activity as well as the item, so code that reads activity.itemId later
        // sees the id of the new row.
        activity.itemId = UUID.randomUUID().toString();
        invoiceItem.id = activity.itemId;
        invoiceItem.name = activity.itemName;
        invoiceItem.description = activity.itemDescription;
        invoiceItem.unitPrice = activity.unitPrice;
        invoiceItem.unitType = activity.unitType;
        invoiceItem.cost = activity.itemCost;
        invoiceItem.code = activity.itemCode;
        invoiceItem.starred = activity.starred;
        long curTime = System.currentTimeMillis();
        invoiceItem.createAt = curTime;
        invoiceItem.editAt = curTime;
        invoiceItem.attribute0 = activity.attribute0;
        invoiceItem.attribute1 = activity.attribute1;
        invoiceItem.attribute2 = activity.attribute2;
        invoiceItem.attribute3 = activity.attribute3;
        invoiceItem.attribute4 = activity.attribute4;
        invoiceItem.attachment = activity.attachmentName;

        // The local insert and unit-type save finish before the upload is queued, so the row
        // exists even if the upload later fails.
        activity.dbHelper.insertItem(invoiceItem, MyApplication.userId, 0);
        activity.dbHelper.saveUnitType(
                activity.unitType, MyApplication.userId, curTime
        );
        activity.executor.execute(new ItemUploadTask(activity, invoiceItem));

        activity.saveDialog.dismiss();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public ItemSaveClickListener(NewItemActivity activity) {
        this.activity = activity;
    }

}
