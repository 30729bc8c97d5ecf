/*
 * Saves edits to an existing item. It builds an item from the activity's form values under the
 * existing itemId, keeps the original creation time and stamps a new edit time. It then updates
 * the stored row and unit type, queues the same upload task that new items use, and finishes with
 * RESULT_OK.
 */
package app.invoice.listeners;

import android.app.Activity;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.NewItemActivity;

import model.InvoiceItem;

public final class ItemUpdateClickListener implements View.OnClickListener {

    public final NewItemActivity activity;

    @Override
    public void onClick(View v) {
        // A fresh object is built, so any field not copied below is not carried into updateItem.
        InvoiceItem invoiceItem = new InvoiceItem();
        invoiceItem.id = activity.itemId;
        invoiceItem.name = activity.itemName;
        invoiceItem.description = activity.itemDescription;
        invoiceItem.unitPrice = activity.unitPrice;
        invoiceItem.unitType = activity.unitType;
        invoiceItem.cost = activity.itemCost;
        invoiceItem.code = activity.itemCode;
        invoiceItem.starred = activity.starred;
        // createAt comes from the activity, so an update keeps the item's original creation time;
        // only editAt changes.
        invoiceItem.createAt = activity.createdAt;
        long curTime = System.currentTimeMillis();
        invoiceItem.editAt = curTime;
        invoiceItem.attribute0 = activity.attribute0;
        invoiceItem.attribute1 = activity.attribute1;
        invoiceItem.attribute2 = activity.attribute2;
        invoiceItem.attribute3 = activity.attribute3;
        invoiceItem.attribute4 = activity.attribute4;
        invoiceItem.attachment = activity.attachmentName;

        activity.dbHelper.updateItem(invoiceItem);
        activity.dbHelper.saveUnitType(
                activity.unitType, MyApplication.userId, curTime
        );
        // The upload may run after the activity has finished, and it reads attachmentName and the
        // image paths from the activity at that point.
        activity.executor.execute(new ItemUploadTask(activity, invoiceItem));

        activity.saveDialog.dismiss();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public ItemUpdateClickListener(NewItemActivity activity) {
        this.activity = activity;
    }

}
